/*
 * Lets the user toggle which voice-assistant commands are allowed and saves them to the router.
 * onCreate decides from the extra and the subscription which assistant fragments to show, and adds
 * each one under its tag unless a restored one exists. The fragments' command adapters collect the
 * toggled commands and call onCommandsChanged, which enables save. saveCommands builds two
 * parallel lists, one of features and one of changes, and saveTasks works through them one at a
 * time, each success starting the next, until they are empty and the screen closes.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.arris.securehomeplatform.R;
import com.intel.shg.adapters.VoiceCommandAdapter;
import com.intel.shg.fragments.AlexaSettingsFragment;
import com.intel.shg.fragments.GoogleSettingsFragment;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.AccessRule;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;
import com.zenrivio.shp.router.VoiceControlSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice assistants' commands, each allowed or not; save sends the toggled ones to the router
 * and closes the screen. Its callers start it with routerId and the assistant under
 * EXTRA_VOICE_ASSISTANT: 1 Alexa, 2 Google; without it (the settings row that serves both) it
 * shows each assistant the router's subscription has.
 */
public class VoiceSettingsActivity extends BaseActivity implements VoiceCommandAdapter.OnCommandsChangedListener {
    /**
     * Key for the assistant extra: 1 Alexa, 2 Google, and absent or 0 for both as the subscription
     * allows.
     */
    public static final String EXTRA_VOICE_ASSISTANT = "voice_assistant";

    private ImageView saveButton;
    private AlexaSettingsFragment alexaFragment;
    private GoogleSettingsFragment googleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);
        saveButton = findViewById(R.id.saveButton);
        // Disabled until a command is toggled.
        saveButton.setClickable(false);

        // The default of 0 selects the subscription-based mode.
        int assistant = getIntent().getIntExtra(EXTRA_VOICE_ASSISTANT, 0);
        Subscription subscription = RouterManager.getInstance().getRouterById(routerId).getSubscription();
        // && binds tighter than ||, so assistant 1 always shows Alexa; with assistant 0 and a
        // subscription that has voice command but not Google, only Alexa shows.
        boolean alexa = assistant == 1 || assistant == 0 && subscription.isVoiceCommand();
        boolean google = assistant == 2 || assistant == 0 && subscription.isVoiceGoogle();

        Bundle args = new Bundle();
        args.putString("routerId", routerId);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A fragment restored by tag is reused; a new one is added only when its assistant is
        // wanted and none exists.
        alexaFragment = (AlexaSettingsFragment) manager.findFragmentByTag("alexa");
        if (alexa && alexaFragment == null) {
            alexaFragment = AlexaSettingsFragment.newInstance();
            alexaFragment.setArguments(args);
            transaction.add(R.id.alexaContainer, alexaFragment, "alexa");
        }
        googleFragment = (GoogleSettingsFragment) manager.findFragmentByTag("google");
        if (google && googleFragment == null) {
            googleFragment = GoogleSettingsFragment.newInstance();
            googleFragment.setArguments(args);
            transaction.add(R.id.googleContainer, googleFragment, "google");
        }
        transaction.commit();
        // The containers are shown or hidden from the current choice, so a restored fragment for
        // an assistant not chosen stays hidden.
        findViewById(R.id.alexaContainer).setVisibility(alexa ? View.VISIBLE : View.GONE);
        findViewById(R.id.googleContainer).setVisibility(google ? View.VISIBLE : View.GONE);
    }

    /**
     * A command was toggled: save is enabled.
     */
    @Override
    public void onCommandsChanged() {
        // Once enabled, save stays enabled for the rest of the screen's life.
        saveButton.setClickable(true);
        saveButton.setImageResource(R.drawable.icn_save);
    }

    public void saveCommands(View view) {
        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
        // The lists run in parallel, so index i of features and index i of changes belong to the
        // same assistant; for example, with only the Google fragment, each list holds one entry.
        List<VoiceControlSettings> features = new ArrayList<>();
        List<List<AccessRule>> changes = new ArrayList<>();
        // A fragment whose adapter does not exist yet is left out of the save.
        if (alexaFragment != null && alexaFragment.adapter != null) {
            features.add(router.getAlexaFeature());
            changes.add(alexaFragment.adapter.changedCommands);
        }
        if (googleFragment != null && googleFragment.commandAdapter != null) {
            features.add(router.getGoogleFeature());
            changes.add(googleFragment.commandAdapter.changedCommands);
        }
        showProgressDialog();
        // With both lists empty, saveTasks hides the dialog and closes at once.
        saveTasks(features, changes);
    }

    /**
     * Saves each assistant's toggled commands in turn; a failure shows the error and keeps the
     * screen with its toggles.
     */
    private void saveTasks(final List<VoiceControlSettings> features, final List<List<AccessRule>> changes) {
        // Base case: every assistant has been saved.
        if (features.isEmpty()) {
            hideProgressDialog();
            finish();
            return;
        }
        // remove(0) consumes both lists in step, so each success recurses onto the next pair,
        // Alexa before Google when both are present.
        features.remove(0).updateTasks(changes.remove(0), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (!wasDestroyed()) {
                    saveTasks(features, changes);
                }
            }

            @Override
            public void onFailure(SdkException error) {
                if (!wasDestroyed()) {
                    // The lists stay partly consumed, so an assistant saved before the failure is
                    // already on the router; pressing save again rebuilds both lists from the
                    // adapters and sends every assistant once more.
                    showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
                }
            }
        });
    }

    public void close(View view) {
        finish();
    }
}
