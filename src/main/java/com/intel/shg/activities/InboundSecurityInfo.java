package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;

/**
 * Class for handling the Console remote login information popup
 */
public class InboundSecurityInfo extends BaseActivity {
    /**
     * Back button click handler; closes the popup.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_security_info);
        TextView title = findViewById(R.id.headerTv);
        TextView subtitle = findViewById(R.id.sub_title);
        // The "info" extra picks the title and description: rmt_login, console_lan or console_wan.
        // A missing or unknown value leaves the texts from the layout.
        String info = getIntent().getStringExtra("info");
        if(info != null){
            switch (info){
                case "rmt_login":
                    title.setText(getString(R.string.rmt_lgn_prtct));
                    subtitle.setText(getString(R.string.rmt_lgn_info_desc));
                    break;
                case "console_lan":
                    title.setText(getString(R.string.rtr_cnsl_accss));
                    subtitle.setText(getString(R.string.rt_cnslan_info_desc));
                    break;
                case "console_wan":
                    title.setText(getString(R.string.rtr_cnsl_accss_wan));
                    subtitle.setText(getString(R.string.rt_cnswan_info_desc));
                    break;
            }
        }
    }
}
