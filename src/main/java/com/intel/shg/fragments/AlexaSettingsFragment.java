/*
 * Lists one router's voice-control tasks in a recycler view. onCreateView reads routerId from the
 * arguments and fills the header text. If the router config is found, it takes the Alexa feature
 * from it and calls loadCommands. loadCommands fetches the tasks asynchronously behind a progress
 * dialog and installs a new adapter when the fetch succeeds.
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

public class AlexaSettingsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Replaced after each successful fetch, and null until the first one succeeds.
     */
    public VoiceCommandAdapter adapter;
    /**
     * Set only when the router config is found, and loadCommands is only called after it is set.
     */
    private VoiceControlSettings alexaFeature;
    private String routerId;

    public static AlexaSettingsFragment newInstance() {
        AlexaSettingsFragment fragment = new AlexaSettingsFragment();
        return fragment;
    }

    private void loadCommands() {
        ((BaseActivity) getActivity()).showProgressDialog();
        // The result can arrive after the user has left the screen. Each callback therefore checks
        // isFragmentGone before it touches views or casts the activity.
        alexaFeature.fetchTasks(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) {
                    return;
                }
                // getTasks is read only after the fetch reported success, so the adapter gets the
                // list that was just loaded.
                adapter = new VoiceCommandAdapter(getActivity(),
                        alexaFeature.getTasks());
                recyclerView.setAdapter(adapter);
                ((BaseActivity) getActivity()).hideProgressDialog();
            }

            @Override
            public void onFailure(SdkException error) {
                if (isFragmentGone()) {
                    return;
                }
                // A failure shows the generic failure message through the activity's error
                // handler.
                String message = getString(R.string.msg_fail);
                ((BaseActivity) getActivity()).showErrorMessage(
                        error, null, message, true, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_alexa_settings, container, false);

        recyclerView = view.findViewById(R.id.alexaCommandRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity().getApplicationContext()));

        Bundle bundle = getArguments();
        if (bundle != null) {
            routerId = bundle.getString("routerId");
        }

        TextView alexaDescTv = view.findViewById(R.id.alexa_command_descriptionTv);
        String message = getString(R.string.voice_command_header_msg);
        // The header resource is a format string, and the alexa string fills its placeholder.
        message = String.format(message, getString(R.string.alexa));
        alexaDescTv.setText(message);

        RouterConfig routerConfig = RouterManager.getInstance().getRouterById(routerId);
        // If no config is found for routerId, the recycler view never gets an adapter and no fetch
        // starts.
        if (routerConfig != null) {
            alexaFeature = routerConfig.getAlexaFeature();
            loadCommands();
        }

        return view;
    }
}
