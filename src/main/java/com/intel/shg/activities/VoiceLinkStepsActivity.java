package com.intel.shg.activities;

/**
 * How to link a voice assistant (issue 11 gives it its content). Started by VoiceSetupFragment
 * with voiceType (1 Alexa, 2 Google, 3 both) and routerId.
 */
public class VoiceLinkStepsActivity extends BaseActivity {
}
