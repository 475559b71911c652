/*
 * Shows the voice-control tasks of one router's Google feature in a scrolling list. onCreateView
 * inflates the layout, reads "routerId" from the arguments, looks that router up and, if it is
 * found, keeps its Google feature and calls loadCommands. loadCommands shows a progress dialog,
 * fetches the tasks asynchronously, and on success builds the list adapter from the fetched tasks.
 */
package com.intel.shg.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.adapters.VoiceCommandAdapter;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.VoiceControlSettings;

public class GoogleSettingsFragment extends BaseFragment {
    private RecyclerView commandRecycler;
    public VoiceCommandAdapter commandAdapter;
    private String routerId;
    private VoiceControlSettings googleFeature;

    public static GoogleSettingsFragment newInstance(){
        return new GoogleSettingsFragment();
    }

    private void loadCommands(){
        ((BaseActivity) getActivity()).showProgressDialog();

        googleFeature.fetchTasks(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the fragment has left its activity, so it returns
                // before touching the activity or views.
                if(isFragmentGone()){
                    return;
                }
                    commandAdapter = new VoiceCommandAdapter(getActivity(), googleFeature.getTasks());
                    commandRecycler.setAdapter(commandAdapter);
                ((BaseActivity) getActivity()).hideProgressDialog();
            }

            @Override
            public void onFailure(SdkException error) {
                // Same guard as onSuccess; a detached fragment shows no error.
                if(isFragmentGone()){
                    return;
                }
                ((BaseActivity) getActivity()).showErrorMessage(error, null, getString(R.string.msg_fail), true, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_settings, container, false);
        commandRecycler = rootView.findViewById(R.id.googleCommandRecyclerView);
        // Without a layout manager the RecyclerView lays out no rows.
        commandRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments routerId stays null and the lookup below runs with null.
            routerId = bundle.getString("routerId");
        }
        ((TextView)rootView.findViewById(R.id.google_command_descriptionTv)).setText(String.format(getString(R.string.voice_command_header_msg), getString(R.string.google_home)));

        RouterConfig device = RouterManager.getInstance().getRouterById(routerId);
        // When no router matches, googleFeature stays null, loadCommands is never called and the
        // list stays empty.
        if (device != null) {
            this.googleFeature = device.getGoogleFeature();
            loadCommands();
        }
        return rootView;
    }
}
