package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;

/**
 * How to link a voice assistant with Secure Home, step by step. Started by VoiceSetupFragment
 * with voiceType (1 Alexa, 2 Google) and routerId; like the fragment's command button, any type
 * but 2 shows Alexa.
 */
public class VoiceLinkStepsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_link_steps);
        boolean google = getIntent().getIntExtra("voiceType", 1) == 2;
        ((TextView) findViewById(R.id.tv_title)).setText(String.format(getString(R.string.how_to_connect_voice),
                getString(google ? R.string.google_home : R.string.alexa)));
        String[] steps = getResources().getStringArray(google ? R.array.google_link_steps : R.array.alexa_link_steps);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < steps.length; i++) {
            text.append(i + 1).append(". ").append(steps[i]).append(i + 1 < steps.length ? "\n" : "");
        }
        ((TextView) findViewById(R.id.tv_steps)).setText(text);
    }

    public void close(View view) {
        finish();
    }
}
