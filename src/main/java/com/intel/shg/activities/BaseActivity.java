package com.intel.shg.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.prefs.SecureStore;
import com.intel.shg.views.LoadingDialog;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of the app's screens: the router the screen works on, a progress dialog that nested calls
 * share, the error, message and question dialogs, and the application's current context.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The "routerId" extra, else the stored selected router, else the first router (null while
     * there is none).
     */
    public String routerId;

    /**
     * The dialogs this screen shows now; each leaves the collection when it is dismissed.
     */
    public final Collection<Dialog> dialogs = new ArrayList<>();

    private LoadingDialog progressDialog;
    private int progressCount;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils2.setRtl(this);
        routerId = getIntent().getStringExtra("routerId");
        if (routerId == null) {
            routerId = SecureStore.getInstance(this).getDecrypted("selected_router_id", null);
        }
        if (routerId == null && !RouterManager.getInstance().routers.isEmpty()) {
            routerId = RouterManager.getInstance().routers.get(0).getRouterId();
        }
        ((SHGApplication) getApplication()).setCurrentContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SHGApplication) getApplication()).setCurrentContext(this);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        progressCount = 0;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        for (Dialog dialog : new ArrayList<>(dialogs)) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public String getRouterId() {
        return routerId;
    }

    /**
     * True once onDestroy has run; asynchronous callbacks check it before touching the screen.
     */
    public boolean wasDestroyed() {
        return destroyed;
    }

    /**
     * Calls nest: the dialog shows on the first call and closes when every call has been matched
     * by hideProgressDialog.
     */
    public void showProgressDialog() {
        if (destroyed || isFinishing()) {
            return;
        }
        if (progressCount++ == 0) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressCount > 0 && --progressCount == 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Loads the router's devices, profiles and notifications into its session and answers the
     * listener once all three are done.
     */
    public void loadRouterData(DataCache.FetchCallback listener) {
        SHGApplication.getRouterSession(routerId).fetchData(listener);
    }

    public void openEmailVerification() {
        startActivity(new Intent(this, EmailVerificationActivity.class));
    }

    public void showErrorMessage(SdkException error, String title, String message, boolean finish, boolean onlyIfNoDialog) {
        showErrorMessage(error, title, message, finish, onlyIfNoDialog, null, null);
    }

    /**
     * Shows the message (or the error's own, or the generic failure text) with an OK button. The
     * progress dialog closes first. okListener runs on OK; closeListener runs whenever the dialog
     * closes, and then the screen finishes if finish is set. With onlyIfNoDialog nothing shows
     * while another dialog is open, so one load failing for several panes shows once.
     */
    public void showErrorMessage(SdkException error, String title, String message, final boolean finish, boolean onlyIfNoDialog,
                                 DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener closeListener) {
        progressCount = 1;
        hideProgressDialog();
        if (destroyed || isFinishing() || onlyIfNoDialog && !dialogs.isEmpty()) {
            return;
        }
        if (message == null) {
            message = error != null && error.message != null ? error.message : getString(R.string.msg_fail);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, okListener).create();
        show(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (closeListener != null) {
                    closeListener.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                }
                if (finish) {
                    finish();
                }
            }
        });
    }

    public void showMessage(String message, DialogInterface.OnClickListener okListener) {
        showMessage(null, message, okListener);
    }

    public void showMessage(String title, String message, DialogInterface.OnClickListener okListener) {
        if (destroyed || isFinishing()) {
            return;
        }
        show(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, okListener).create(), null);
    }

    /**
     * A null negative text leaves the negative button out. The negative listener also runs when a
     * cancelable dialog is cancelled.
     */
    public void showAlertDialog(String title, String message, String positiveText, String negativeText, boolean cancelable,
                                DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        if (destroyed || isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        show(dialog, null);
    }

    private void show(final Dialog dialog, final DialogInterface.OnDismissListener onClose) {
        dialogs.add(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogs.remove(dialog);
                if (onClose != null) {
                    onClose.onDismiss(dialogInterface);
                }
            }
        });
        dialog.show();
    }
}
