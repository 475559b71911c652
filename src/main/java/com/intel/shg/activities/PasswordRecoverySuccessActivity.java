/*
 * Confirms that a password-recovery email was sent. It shows the address from the "verify_email"
 * extra when present, and its OK handler sends the user back to email verification.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;

public class PasswordRecoverySuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_success);

        TextView emailField = findViewById(R.id.tv_email);
        Intent loginScreenIntent = getIntent();
        String emailIdVerfied = loginScreenIntent.getStringExtra("verify_email");
        if(emailIdVerfied!=null){
            emailField.setText(emailIdVerfied);
        }
    }

    public void performOk(View view) {
        finish();
        // The new-task and clear-task flags discard the activities in the task, so
        // EmailVerificationActivity starts as the only screen.
        startActivity(new Intent(this, EmailVerificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
