/*
 * Shows a score-change dialog whose tip text and auto-close delay must be set through the setters
 * before show(), because onCreate reads them on the first show. The score is looked up from
 * RouterManager by router id at that same moment.
 */
package com.intel.shg.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.arris.securehomeplatform.R;
import com.zenrivio.shp.router.RouterManager;

/**
 * Tells that the router's security score changed: the tip text and the new score. It closes
 * itself after the given number of seconds.
 */
public class SecurityScoreDialog extends AlertDialog {
    private final String routerId;
    private String tipText;
    private int autoDismissSeconds;

    public SecurityScoreDialog(Context context, String routerId) {
        super(context);
        this.routerId = routerId;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public void setAutoDismissSeconds(int seconds) {
        this.autoDismissSeconds = seconds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(tipText);
        setMessage(getContext().getString(R.string.security_score_value,
                RouterManager.getInstance().getRouterById(routerId).getSecurityScore().getScore()));
        super.onCreate(savedInstanceState);
        // Zero or negative seconds leave the dialog open until it is closed another way. A value
        // of 5 posts the close 5000 ms later on the thread running onCreate, and the long factor
        // keeps large second counts from overflowing int.
        if (autoDismissSeconds > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may already be gone by then.
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }, autoDismissSeconds * 1000L);
        }
    }
}
