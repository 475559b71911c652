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
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.VoiceCommand;
import com.zenrivio.shp.router.VoiceControlSettings;

/**
 * Activity with voice commands task. Simple list for commands title and it's available action
 * and button for speaker management
 */
public class GoogleCommandTasksActivity extends BaseActivity {

    private RouterConfig taskService;
    private VoiceControlSettings googleFeature;
    private ListView tasksList;

    /**
     * Fetches the Google voice commands and lists them. Both callbacks return early once the
     * activity is destroyed, so no views are touched after teardown.
     */
    private void loadCommands() {
        showProgressDialog();
        googleFeature = taskService.getGoogleFeature();
        googleFeature.fetchVoiceCommands(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if(wasDestroyed()) {
                    return;
                }
                hideProgressDialog();
                // A fresh adapter is set after each successful fetch.
                tasksList.setAdapter(new CommandTasksAdapter());
            }

            @Override
            public void onFailure(SdkException error) {
                if(wasDestroyed()) {
                    return;
                }
                showErrorMessage(error, null,
                        getString(R.string.msg_fail), true, false);
            }
        });
    }

    @SuppressWarnings("UnusedParameters")
    public void close(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_command_tasks);
        taskService = RouterManager.getInstance()
                .getRouterById(routerId);
        tasksList = findViewById(R.id.li_google_commands);
        Button manage = findViewById(R.id.btn_manage);
        manage.setText(String.format(getString(R.string.manage_commands),
                getString(R.string.google_home)));
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoogleCommandTasksActivity.this,
                        VoiceSettingsActivity.class);
                intent.putExtra(VoiceSettingsActivity.EXTRA_VOICE_ASSISTANT,
                        2);
                intent.putExtra("routerId", routerId);
                startActivity(intent);
            }
        });
        loadCommands();
        AnalyticsReporter.trackScreen("Voice Control Tasks",
                "Application",
                "GoogleHome", null, routerId);
        AnalyticsReporter.trackEvent(getApplicationContext(),
                "show_voice_control_tasks",
                "Application",
                "Voice Control UI",
                "Voice Control Tasks", null,
                "Voice Control Tasks",
                "GoogleHome", routerId);
    }

    /**
     * Adapter over the fetched commands. Every call reads googleFeature, so the list reflects its
     * state at draw time. Item ids are always 0.
     */
    private class CommandTasksAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return googleFeature.getVoiceCommands().size();
        }

        @Override
        public VoiceCommand getItem(int position) {
            return googleFeature.getVoiceCommands().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            VoiceCommand task = getItem(i);
            // The view passed in is not reused; each row is inflated anew.
            view = getLayoutInflater().inflate(R.layout.voice_task_row, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView answer = view.findViewById(R.id.tv_answer);
            title.setText(task.getTitle());
            answer.setText(task.getCommand());
            return view;
        }
    }
}
