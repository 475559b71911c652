package com.intel.shg.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.arris.securehomeplatform.R;

/**
 * After the home coach marks, when the router has a voice assistant: tells that Secure Home can be
 * controlled by voice.
 */
public class AlexaPopupDialog extends AlertDialog {
    private final String routerId;

    public AlexaPopupDialog(Context context, String routerId) {
        super(context);
        this.routerId = routerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setMessage(getContext().getString(R.string.voice_control_description));
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (DialogInterface.OnClickListener) null);
        super.onCreate(savedInstanceState);
    }
}
