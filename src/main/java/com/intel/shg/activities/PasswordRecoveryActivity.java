/*
 * Runs the forgot-password screen. The user enters an email, which is checked locally before
 * AuthClient.forgetPassword is called with it and the home locale. The send button is enabled only
 * while the field holds a plausible address. The check runs again on every edit, on focus changes
 * and on taps outside the field. On success this screen closes and PasswordRecoverySuccessActivity
 * opens with the same email; on failure an error message is shown.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;

public class PasswordRecoveryActivity extends BaseActivity {
    Button recoverButton;
    EditText emailField;
    View clearUsernameButton;
    TextView goBackView;

    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(v, 0);
    }

    private void clearUsername() {
        clearUsernameButton.setVisibility(View.INVISIBLE);
        emailField.setText("");
    }

    /**
     * Unlike isEmailValid, this also sets the send button's enabled state, so every caller keeps
     * the button in step with the check.
     */
    private boolean validateEmail() {
        String username = emailField.getText().toString();
        boolean isValid = (username.length() > 0) && isEmailValid(username);
        recoverButton.setEnabled(isValid);
        return isValid;
    }

    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    }

    private void prefillEmail() {
        Intent intent = getIntent();
        String recLogin = intent.getStringExtra("recover_email_id");
        // A missing extra leaves the field empty.
        if (recLogin != null) {
            emailField.setText(recLogin);
        }
    }

    boolean isEmailValid(String email) {
        // Requires a non-empty address shorter than 256 characters that also passes
        // DeviceUtils2.isValidEmail. A 300-character address fails on length before the format
        // check runs.
        return !TextUtils.isEmpty(email) && email.length() < 256 && DeviceUtils2.isValidEmail(email);
    }

    public void clearUsername(View view) {
        clearUsername();
        emailField.requestFocus();
        showKeyboard(emailField);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A finger-up outside the field while its cursor shows re-validates the email, closes the
        // keyboard and hides the cursor. A tap inside shows the cursor again. The event always
        // continues to super.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            emailField.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                // hide cursor when click outside, in order to show hint.
                if (emailField.isCursorVisible()) {
                    validateEmail();
                    hideKeyboard(emailField);
                    emailField.setCursorVisible(false);
                }
            } else {
                emailField.setCursorVisible(true);
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    public void goBack(View view) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);

        emailField = findViewById(R.id.login_form_username);
        recoverButton = findViewById(R.id.btn_email_me);
        goBackView = findViewById(R.id.go_back);
        clearUsernameButton = findViewById(R.id.login_btn_clear_username);

        // Each edit shows the clear button for non-empty text and recomputes whether the send
        // button is enabled.
        emailField.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearUsernameButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                recoverButton.setEnabled(isEmailValid(s.toString()));
            }
        });

        emailField.setSelectAllOnFocus(true);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates on both gaining and losing focus. The clear button shows only while
                // the field is focused and holds text.
                validateEmail();
                clearUsernameButton.setVisibility(hasFocus && emailField.getText().toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go sends only when validateEmail passes. Returning false keeps the keyboard's
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO && validateEmail()) {
                    performRecoverEmail(null);
                }
                return false;
            }
        });
        // Runs after the listeners are attached, so the prefilled text passes through the watcher
        // and enables the send button when the address is valid.
        prefillEmail();

        AnalyticsReporter.trackScreen("Forget password", null, null, null, routerId);
    }

    /**
     * The view parameter is not used, which is why the editor action can pass null.
     */
    public void performRecoverEmail(View view) {
        hideKeyboard(emailField);
        showProgressDialog();
        AuthClient.getInstance().forgetPassword(emailField.getText().toString(), DeviceUtils2.getHomeLocale(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                // The success screen receives the address still in the field as "verify_email".
                // This screen is finished first so it does not stay on the back stack.
                finish();

                startActivity(
                        new Intent(PasswordRecoveryActivity.this, PasswordRecoverySuccessActivity.class)
                                .putExtra("verify_email", emailField.getText().toString())
                );
            }

            @Override
            public void onFailure(SdkException e) {
                // Failures are reported through showErrorMessage with the forgot-password failure
                // text.
                showErrorMessage(e,
                        null,
                        getString(R.string.err_msg_failed_forgot_password),
                        true,
                        false);
            }
        });
    }
}
