/*
 * Progress dialog with a custom transparent layout in two sizes. setCompact picks the size, but
 * the flag is read only in onCreate, so it must be called before the dialog is first shown.
 */
package com.intel.shg.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.DeviceUtils2;

/**
 * Loading animation
 */
public class LoadingDialog extends ProgressDialog {
    private final Context context;
    private ProgressBar progressBar;
    private boolean compact;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public void onBackPressed() {
        // This override and setCancelable only delegate to the superclass.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.progress);
        progressBar = findViewById(R.id.ivProgressBar);
        final TextView tvInfo = findViewById(R.id.tvInfo);
        final ImageView ivImage = findViewById(R.id.ivImage);
        // Compact mode shrinks the progress bar to 50 by 50 dp and hides the info text. The full
        // mode shows the text, and the image is hidden in both modes.
        if (compact) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            params.height = (int) DeviceUtils2.dpToPx(context, 50);
            params.width = (int) DeviceUtils2.dpToPx(context, 50);
            tvInfo.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            progressBar.setLayoutParams(params);
        } else {
            tvInfo.setVisibility(View.VISIBLE);
            ivImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }
}
