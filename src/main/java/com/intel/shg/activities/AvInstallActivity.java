/*
 * Lets the user send a message to one device about installing AV, then reports success to the
 * caller. onCreate finds the device in the router session, fills in the heading, and sets a hint
 * built from the router's user id, while a watcher keeps a live character count. doAvPostCall
 * sends the trimmed text, or the hint when the text is empty, through sendAvMessage, and finishes
 * with RESULT_OK on success.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.ScoreTracker;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

public class AvInstallActivity extends BaseActivity {

    /**
     * The mask keeps only bits 0 and 4 of the hash, so the request code is one of 0, 1, 16 or 17.
     */
    private static final int REQUEST_CODE = AvInstallActivity.class.hashCode() & 0x11;
    private EditText messageBox;
    private Device avDevice;
    private TextView tvTextLength;

    public static void launch(Activity activity, String avDeviceId, String routerId) {
        Intent intent = new Intent(activity, AvInstallActivity.class);
        intent.putExtra("av_device_id", avDeviceId);
        intent.putExtra("routerId", routerId);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void doAvPostCall(View view) {
        String message = messageBox.getText().toString().trim();
        // Blank or whitespace-only input sends the hint text instead, which includes the router
        // user id.
        if (TextUtils.isEmpty(message)) {
            message = messageBox.getHint().toString();
        }
        showProgressDialog();
        SHGApplication.getRouterSession(routerId).devices.sendAvMessage(avDevice, message,
                new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                        // After a successful send, ScoreTracker is asked to recheck the score
                        // before the screen closes.
                        ScoreTracker.getInstance().checkScoreChange();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(SdkException error) {
                        showErrorMessage(error, null, getString(R.string.msg_fail),
                                false, false);
                    }
                });
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av_install);

        messageBox = findViewById(R.id.et_av_message);

        String avDeviceId = getIntent().getStringExtra("av_device_id");
        TextView tvAvInfo = findViewById(R.id.tv_av_info);
        tvTextLength=findViewById(R.id.tv_text_length_av);
        avDevice = SHGApplication.getRouterSession(routerId).devices.findById(avDeviceId);

        tvAvInfo.setText(getString(R.string.av_install_sub_heading, avDevice.getDisplayName(),getString(R.string.mcafee_av)));
        // The counter starts at 0, and the watcher replaces it with the current length on every
        // change; "hello" shows 5.
        String textLength = getString(R.string.totalText,"0");
        tvTextLength.setText(textLength);
        RouterConfig router= RouterManager.getInstance().getRouterById(routerId);
        String email_address=router.getUserId();
        // A missing user id becomes an empty string, so the hint is still built.
        if(TextUtils.isEmpty(email_address)) email_address="";
        messageBox.setHint(getString(R.string.av_install_hint, email_address));

        messageBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textLength = s.length();
                String TextLength = getString(R.string.totalText, textLength + "");
                tvTextLength.setText(TextLength);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AnalyticsReporter.trackScreen("Install AV Screen", null, null, null,routerId);
    }
}
