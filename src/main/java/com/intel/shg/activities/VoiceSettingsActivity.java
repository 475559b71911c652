package com.intel.shg.activities;

/**
 * The voice-assistant settings screen (issue 11 gives it its content). Its callers start it with
 * routerId and the assistant under EXTRA_VOICE_ASSISTANT: 1 Alexa, 2 Google.
 */
public class VoiceSettingsActivity extends BaseActivity {
    public static final String EXTRA_VOICE_ASSISTANT = "voice_assistant";
}
