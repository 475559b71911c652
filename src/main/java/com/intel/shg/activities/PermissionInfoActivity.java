/*
 * Explains and requests the phone-state and accounts permissions during onboarding. Allow asks the
 * system for both at once, while Deny opens a dialog that can ask again or close the screen.
 * onStart skips to email verification when both permissions are already granted. On a result, full
 * approval routes onward through SHGApplication.routeAfterLogin. Any denial shows either a
 * settings prompt or a request-again dialog, depending on whether the system will still prompt.
 * Both outcomes are recorded in analytics.
 */
package com.intel.shg.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppLogger;

public class PermissionInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_info);

        findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 4, the same as requestAppPermissions. The answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(PermissionInfoActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.GET_ACCOUNTS}, 4);
            }
        });
        findViewById(R.id.btnDeny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Error" is only the fragment-manager tag for this dialog.
                new PermissionDeniedDialog().show(getSupportFragmentManager(), "Error");
            }
        });
        AnalyticsReporter.trackScreen("Permission",null,null,null);
    }

    private void requestAppPermissions() {
        ActivityCompat.requestPermissions(PermissionInfoActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS}, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts true and is cleared by any denied entry. For example, results [granted, denied]
        // log the second permission and take the denial branch.
        boolean permissionsOK = true;
        // A single denial fails the whole request. An empty result array means the request was
        // interrupted, so the user stays on this screen.
        if (grantResults.length == 0) {
            return;
        }
        for (int i=0; i<grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                AppLogger.logWarning(permissions[i] + " PERMISSION_DENIED");
                permissionsOK = false;
            }
        }
        // On full approval it routes onward, closes this screen and records an Allow event.
        if (permissionsOK) {
            ((SHGApplication)getApplication()).routeAfterLogin(this);
            finish();
            AnalyticsReporter.trackEvent(getApplicationContext(),"app_permissions","Application","Onboarding","App permissions",new String[]{"Allow"},"Permission",null,routerId);
        } else {
            // The settings prompt appears only when neither permission can be explained any more.
            // If either still can, the request-again dialog is used.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                // The system no longer asks, so point the user to the app settings
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,final int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a package URI for this app, so the settings screen opens on this
                        // app's own details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 1);
                    }
                };

                DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,final int which) {
                        // Cancel closes the screen with RESULT_OK set.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                };

                showAlertDialog(getString(R.string.permission),getString(R.string.permission_info_error_msg),getString(R.string.settings),null,true,okClick,cancelClick);
            } else {
                // Otherwise the request-again dialog lets the user retry from this screen.
                showPermissionErrorDialog();
            }
            AnalyticsReporter.trackEvent(getApplicationContext(),"app_permissions","Application","Onboarding","App permissions",new String[]{"Deny"},"Permission",null,routerId);
        }
    }

    /**
     * The positive button dismisses and asks again with the same request code. The negative button
     * dismisses and closes the activity.
     */
    private void showPermissionErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.permission_info_error_msg));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.permission_info_btn_request_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                requestAppPermissions();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.permission_info_btn_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                PermissionInfoActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs when the user returns from the settings page, so granting both
        // permissions there moves them on to email verification.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, EmailVerificationActivity.class));
            finish();
        }
    }

    /**
     * Static nested, so the fragment manager can recreate it without an outer instance. It assumes
     * its host is a PermissionInfoActivity, since the positive button casts to that.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_permission_denied, null))
                    .setPositiveButton(R.string.permission_info_btn_request_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((PermissionInfoActivity)getActivity()).requestAppPermissions();
                        }
                    })
                    .setNegativeButton(R.string.permission_info_btn_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancels the dialog and closes the host activity as well.
                            getDialog().cancel();
                            getActivity().finish();
                        }
                    });
            return builder.create();
        }
    }
}
