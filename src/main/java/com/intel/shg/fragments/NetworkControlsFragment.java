/*
 * Shows three router access rules (remote access, LAN console and WAN console) as switches and
 * lets the user turn each one on or off. onCreateView looks up the router by the activity's router
 * id, wires the views and listeners, and calls fetchSettings. fetchSettings syncs the router's
 * access manager, and then updateSwitches copies the rule states onto the switches. A switch sends
 * updateStatus for its rule only when the user pressed it; on success it redraws the switches, and
 * on failure it flips that switch back and shows an error. The data is synced again when the
 * fragment is unhidden, while onResume only redraws from the manager it already holds.
 */
package com.intel.shg.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.InboundSecurityInfo;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.RemoteLoginProtectionActivity;
import com.intel.shg.activities.RouterConsoleLanActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest.ResultListener;
import com.zenrivio.shp.router.RouterAccessManager;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

/**
 * A fragment to show and change the advanced network controls of a router.
 */
public class NetworkControlsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView from the hosting activity, then passed as the "routerId" extra to the
     * device-list activities and to every analytics call.
     */
    private String routerId;
    /**
     * Found through the RouterManager singleton by routerId; fetchSettings takes the access
     * manager from it.
     */
    private RouterConfig router;
    private SwitchCompat wanSwitch;
    private SwitchCompat remoteAccessSwitch;
    private SwitchCompat lanSwitch;
    /**
     * Assigned synchronously inside fetchSettings, which runs at the end of onCreateView, so it is
     * already set before onResume, a click or a switch listener reads it.
     */
    private RouterAccessManager accessManager;
    /**
     * Remote-access status text, visible only while the remote rule is enabled.
     */
    private TextView statusInfo;
    /**
     * LAN status text, visible only while the LAN rule is enabled.
     */
    private TextView lanStatus;

    public static NetworkControlsFragment newInstance() {
        return new NetworkControlsFragment();
    }

    /**
     * Shows an error dialog titled with msg_fail. The first click listener does nothing, and the
     * second goes back only when finish is true. A failed sync passes true so the screen closes,
     * and a failed switch update passes false so the user stays on the screen.
     */
    private void showError(SdkException e, final boolean finish) {
        String titleMessage = getString(R.string.msg_fail);
        ((BaseActivity) getActivity()).showErrorMessage(e, null, titleMessage, false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void fetchSettings() {
        ((BaseActivity) getActivity()).showProgressDialog();
        // accessManager is reassigned on every fetch. onClick, updateSwitches and the switch
        // listeners all read this field, so they act on the instance from the latest fetch.
        accessManager = router.getRouterAccessManager();
        // The sync is asynchronous, so the progress dialog stays up until one of the two callbacks
        // hides it.
        accessManager.sync(new ResultListener() {
            @Override
            public void onSuccess() {
                // The fragment may have been detached by the time the callback runs, and returning
                // early avoids casting and using a null activity.
                if (getActivity() == null) return;
                ((BaseActivity) getActivity()).hideProgressDialog();
                updateSwitches();
            }

            @Override
            public void onFailure(SdkException e) {
                if (getActivity() == null) return;
                ((BaseActivity) getActivity()).hideProgressDialog();
                // Passes true because nothing can be shown without synced rules, so dismissing the
                // error backs out of the screen.
                showError(e, true);
            }
        });
    }

    /**
     * Copies the three rule states from accessManager into the switches, so accessManager must be
     * assigned first. These setChecked calls fire the change listeners, but the listeners ignore them
     * because the button is not pressed. The status texts use INVISIBLE rather than GONE, so the
     * layout keeps their space.
     */
    private void updateSwitches() {
        if (accessManager.getRemoteRule().isEnabled()) { // Remote access on.
            statusInfo.setVisibility(View.VISIBLE);
            remoteAccessSwitch.setChecked(true);
        } else { // Remote access off.
            statusInfo.setVisibility(View.INVISIBLE);
            remoteAccessSwitch.setChecked(false);
        }

        if (accessManager.getRouterLanRule().isEnabled()) { // Lan on.
            lanStatus.setVisibility(View.VISIBLE);
            lanSwitch.setChecked(true);
        } else { // Lan off.
            lanStatus.setVisibility(View.INVISIBLE);
            lanSwitch.setChecked(false);
        }

        // WAN has no status text, so only its switch is updated.
        if (accessManager.getRouterWanRule().isEnabled()) { // Wan on.
            wanSwitch.setChecked(true);
        } else { // Wan off.
            wanSwitch.setChecked(false);
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Any view id not listed below falls through and does nothing.
        switch (v.getId()) {
            case R.id.rl_remote_login_protection:
                // The device list opens only while the remote rule is enabled, but the analytics
                // event below is tracked in either case.
                if (accessManager.getRemoteRule().isEnabled()) {
                    intent = new Intent(getActivity(), RemoteLoginProtectionActivity.class);
                    intent.putExtra("routerId", routerId);
                    startActivity(intent);
                }
                AnalyticsReporter.trackEvent(getActivity(), "remote_access_protection_see_devices", "Application", "Advance Network controls", "See device of Remote access protection", null, "Advance Network controls", null, routerId);
                break;

            case R.id.rl_router_console_access_lan:
                // Same as for remote access: the LAN device list opens only while the LAN rule is
                // on, and the event is tracked either way.
                if (accessManager.getRouterLanRule().isEnabled()) {
                    intent = new Intent(getActivity(), RouterConsoleLanActivity.class);
                    intent.putExtra("routerId", routerId);
                    startActivity(intent);
                }
                AnalyticsReporter.trackEvent(getActivity(), "router_access_protection__lan_see_devices", "Application", "Advance Network controls", "See device of Router access protection LAN", null, "Advance Network controls", null, routerId);
                break;

            case R.id.iv_info_login:
                // All three info icons open InboundSecurityInfo, and the "info" extra picks the
                // topic: rmt_login, console_lan or console_wan.
                intent = new Intent(getActivity(), InboundSecurityInfo.class);
                intent.putExtra("info", "rmt_login");
                startActivity(intent);
                break;

            case R.id.iv_info_lan:
                intent = new Intent(getActivity(), InboundSecurityInfo.class);
                intent.putExtra("info", "console_lan");
                startActivity(intent);
                break;

            case R.id.iv_info_wan:
                intent = new Intent(getActivity(), InboundSecurityInfo.class);
                intent.putExtra("info", "console_wan");
                startActivity(intent);
                break;
            case R.id.navIcon:
                getActivity().onBackPressed();
                break;
            // The cast needs the host to be a MainActivity; in any other activity this click
            // throws a ClassCastException.
            case R.id.burgerIcn:
                ((MainActivity)getActivity()).toggleMenu();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_controls, container, false);
        // The router id has to be read first because the router lookup on the next line uses it.
        routerId = ((BaseActivity) getActivity()).getRouterId();
        router = RouterManager.getInstance().getRouterById(routerId);

        statusInfo = view.findViewById(R.id.tv_status_info);
        lanStatus = view.findViewById(R.id.tv_status_lan);

        ImageView infoLogin = view.findViewById(R.id.iv_info_login);
        ImageView infoLan = view.findViewById(R.id.iv_info_lan);
        ImageView infoWan = view.findViewById(R.id.iv_info_wan);
        ImageView navIcon = view.findViewById(R.id.navIcon);
        navIcon.setOnClickListener(this);

        wanSwitch = view.findViewById(R.id.switch_wan);
        remoteAccessSwitch = view.findViewById(R.id.switch_item_rap);
        lanSwitch = view.findViewById(R.id.switch_item_lan);

        AnalyticsReporter.trackEvent(getActivity(), "advance_network_controls_show", "Application", "Advance Network controls", "Advance Network controls - Show", null, "Advance Network controls", "Menu", routerId);

        // isPressed separates a user tap from the programmatic setChecked calls in updateSwitches
        // and onFailure, so those calls never send another request.
        wanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    // Sends the newly checked state as the rule's status.
                    accessManager.getRouterWanRule().updateStatus(isChecked ? true : false, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            // On success the switches are redrawn from accessManager, so any switch
                            // whose rule changed with this one shows its new state.
                            updateSwitches();
                        }
                        @Override
                        public void onFailure(SdkException e) {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            // Sets the switch to the opposite of the requested state. For example,
                            // if the user turns WAN on (isChecked true) and the request fails, the
                            // switch goes back to off.
                            if (isChecked) {
                                wanSwitch.setChecked(false);
                            } else {
                                wanSwitch.setChecked(true);
                            }
                            showError(e, false);
                        }
                    });
                }
            }
        });
        remoteAccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    accessManager.getRemoteRule().updateStatus(isChecked ? true : false, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            updateSwitches();
                        }
                        @Override
                        public void onFailure(SdkException e) {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            // Flips the switch from its current state, which still holds the
                            // user's tap, so the rule's earlier state shows again.
                            if (remoteAccessSwitch.isChecked()) {
                                remoteAccessSwitch.setChecked(false);
                            } else {
                                remoteAccessSwitch.setChecked(true);
                            }
                            showError(e, false);
                        }
                    });
                }
            }
        });
        lanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    accessManager.getRouterLanRule().updateStatus(isChecked ? true : false, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            updateSwitches();
                        }
                        @Override
                        public void onFailure(SdkException e) {
                            if (getActivity() == null) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            // Same flip-back as for remote access, here for the LAN switch.
                            if (lanSwitch.isChecked()) {
                                lanSwitch.setChecked(false);
                            } else {
                                lanSwitch.setChecked(true);
                            }
                            showError(e, false);
                        }
                    });
                }
            }
        });
        // Only the remote and LAN rows open device lists; WAN has only its info icon.
        view.findViewById(R.id.rl_remote_login_protection).setOnClickListener(this);
        view.findViewById(R.id.rl_router_console_access_lan).setOnClickListener(this);

        infoLogin.setOnClickListener(this);
        infoLan.setOnClickListener(this);
        infoWan.setOnClickListener(this);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);

        // The fetch starts after every listener is attached, so the setChecked calls in its
        // callback reach the listeners but are ignored as not pressed.
        fetchSettings();
        AnalyticsReporter.trackScreen("Advance Network controls", null, null, null, routerId);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Syncs again from the router each time the fragment is shown; hiding it does nothing.
        if (!hidden) {
            fetchSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops here when isFragmentGone reports true, before any switch is touched.
        if (isFragmentGone()) {
            return;
        }
        // Redraws from the accessManager already held, without a new sync, and only when
        // DeviceUtils2 reports the router as ready.
        if (DeviceUtils2.isRouterReady(routerId)) {
            updateSwitches();
        }
    }

}
