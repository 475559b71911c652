/*
 * Shows the voice commands a router supports and links to the voice settings screen. onCreate
 * looks up the router configuration, wires the manage button and calls loadCommands. loadCommands
 * fetches the commands through the router's voice feature object and only then attaches a
 * CommandAdapter. The adapter keeps no list of its own and reads the feature field on every call,
 * so it must not be attached before that field is set.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.VoiceCommand;
import com.zenrivio.shp.router.VoiceControlSettings;

/**
 * lists the alexa commands
 */
public class AlexaCommandTasksActivity extends BaseActivity {

    private ListView commandList;
    private RouterConfig routerSettings;
    private VoiceControlSettings alexaFeature;

    private void loadCommands() {
        showProgressDialog();
        // The adapter reads the command list straight from alexaFeature. The adapter is set only
        // after the fetch succeeds, so the list never counts commands before they are loaded.
        alexaFeature = routerSettings.getAlexaFeature();
        alexaFeature.fetchVoiceCommands(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                // Callbacks can arrive after the screen is destroyed; both branches return early
                // in that case, so no view or dialog is touched.
                if (wasDestroyed()) {
                    return;
                }

                hideProgressDialog();
                commandList.setAdapter(new CommandAdapter());
            }
            @Override
            public void onFailure(SdkException error) {
                if (wasDestroyed()) {
                    return;
                }
                showErrorMessage(error, null, getString(R.string.msg_fail), true, false);
            }
        });
    }

    public void close(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before loadCommands, which reads the voice feature from this configuration.
        routerSettings = RouterManager.getInstance().getRouterById(routerId);

        setContentView(R.layout.alexa_command_tasks_activity);
        commandList =findViewById(R.id.li_alexa_commands);

        Button postButton = findViewById(R.id.btn_manage);
        postButton.setText(String.format(getString(R.string.manage_commands), getString(R.string.alexa)));
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(com.intel.shg.activities.AlexaCommandTasksActivity.this,
                        VoiceSettingsActivity.class);
                // Passes the assistant extra set to 1 and the router id, so the settings screen
                // works on the same router.
                intent.putExtra(VoiceSettingsActivity.EXTRA_VOICE_ASSISTANT, 1);
                intent.putExtra("routerId", routerId);
                startActivity(intent);
            }
        });

        loadCommands();

        // Records both the screen view and a show event, each tagged with the router id.
        AnalyticsReporter.trackScreen("Voice Control Tasks","Application","Alexa",null,routerId);
        AnalyticsReporter.trackEvent(this.getApplicationContext(),"show_voice_control_tasks",
                "Application","Voice Control UI","Voice Control Tasks",null,"Voice Control Tasks",
                "Alexa",routerId);
    }

    /**
     * This is a live view over alexaFeature's commands, so rows follow whatever list the feature
     * object holds.
     */
    private class CommandAdapter extends BaseAdapter {

        public VoiceCommand getCommand(int position){
            return alexaFeature.getVoiceCommands().get(position);
        }

        @Override
        public int getCount() {
            return alexaFeature.getVoiceCommands().size();
        }

        @Override
        public Object getItem(int position) {
            return getCommand(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final VoiceCommand voiceCommand = getCommand(position);

            // A new row is inflated on each call; the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.voice_task_row, null);

            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvAnswer = view.findViewById(R.id.tv_answer);

            // The title and command text come straight from the VoiceCommand at this position.
            tvTitle.setText(voiceCommand.getTitle());
            tvAnswer.setText(voiceCommand.getCommand());
            return view;
        }
    }
}
