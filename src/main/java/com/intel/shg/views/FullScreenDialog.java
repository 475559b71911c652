/*
 * Base class for full-screen overlay dialogs. It inflates the layout id it was given over a
 * transparent, full-size window and closes on a touch outside or on any click it is registered
 * for. Subclasses reuse the stored context.
 */
package com.intel.shg.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FullScreenDialog extends AlertDialog implements View.OnClickListener{
    private int layoutId;
    protected Context context;

    public FullScreenDialog(Context context, int layout) {
        super(context);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(layoutId);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = LinearLayout.LayoutParams.MATCH_PARENT;
        attributes.height = LinearLayout.LayoutParams.MATCH_PARENT;
    }
}
