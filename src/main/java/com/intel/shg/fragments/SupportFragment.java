/*
 * Shows the help screen for the current router. The topic rows open SupportFAQActivity with a
 * category number and title, and the contact row opens ContactUsActivity. A factory-reset row
 * leads through a confirmation dialog to a router reset. onCreateView hides that row when the
 * "fromRouterResetScreen" argument is true or the subscription does not allow a soft reset. The
 * reset runs showFactoryResetDialog, then performFactoryReset, then RouterManager.resetRouter. On
 * success it removes the router's session and, if no routers remain, clears stored preferences,
 * the secure store and the logged-in flag. It then restarts into RouterResetActivity. Most taps
 * also report an analytics event tagged with routerId.
 */
package com.intel.shg.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.ContactUsActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.RouterResetActivity;
import com.intel.shg.activities.SupportFAQActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.prefs.SecureStore;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.ApiRequest.ResultListener;

public class SupportFragment extends BaseFragment implements View.OnClickListener {
    private String routerId;
    /**
     * Cached in onCreateView for the subscription check and the reset call.
     */
    private RouterConfig router;

    public static SupportFragment newInstance() {
        SupportFragment fragment = new SupportFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        routerId = ((BaseActivity) getActivity()).getRouterId();
        router = RouterManager.getInstance().getRouterById(routerId);
        view.findViewById(R.id.setup).setOnClickListener(this);
        view.findViewById(R.id.getting_started).setOnClickListener(this);
        view.findViewById(R.id.using_shg).setOnClickListener(this);
        view.findViewById(R.id.troubleshooting).setOnClickListener(this);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);
        view.findViewById(R.id.factoryResetRl).setOnClickListener(this);
        view.findViewById(R.id.contact).setOnClickListener(this);

        // Hide factory reset when opened from the reset screen or when reset is not allowed
        if (getArguments() != null && getArguments().getBoolean("fromRouterResetScreen")) {
            // When opened from the reset screen, the divider and menu icon are hidden as well, so
            // that screen shows only the help topics.
            view.findViewById(R.id.factoryResetRl).setVisibility(View.GONE);
            view.findViewById(R.id.vwDivider5).setVisibility(View.GONE);
            view.findViewById(R.id.burgerIcn).setVisibility(View.GONE);
        } else if (!router.getSubscription().isSoftReset()) {
            view.findViewById(R.id.factoryResetRl).setVisibility(View.GONE);
        }
        // Reported each time the view is created, including after a view is recreated.
        AnalyticsReporter.trackScreen("Help", null, null, null, routerId);
        return view;
    }

    private void showFactoryResetDialog() {
        // The cast requires the host to be MainActivity, which provides the alert and progress
        // dialogs.
        MainActivity mainActivity = (MainActivity) getActivity();

        mainActivity.showAlertDialog(getString(R.string.factory_reset_title), getString(R.string.resetDialogMsg),
                getString(R.string.proceed), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button starts the reset; the negative button only
                        // dismisses.
                        performFactoryReset();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void performFactoryReset() {
        // The activity is captured as a final variable because the listener callbacks run later
        // and use it instead of getActivity.
        final MainActivity activity = (MainActivity) getActivity();

        activity.showProgressDialog();
        // The name is read before the request is sent, so the callback passes the name the router
        // had when the reset started.
        final String routerName = router.getRouterName();
        RouterManager.getInstance().resetRouter(router, new ResultListener() {
            @Override
            public void onSuccess() {
                activity.hideProgressDialog();
                // The session is removed before the remaining-router count is checked on the next
                // line.
                SHGApplication.removeRouterSession(routerId);

                // When RouterManager holds no routers at this point, the user is signed out
                // locally by wiping preferences, the logged-in flag and the secure store.
                if (RouterManager.getInstance().routers.size() == 0) {
                    AppPrefs.clearAll(activity);
                    ((SHGApplication) activity.getApplicationContext()).setLoggedIn(false);
                    SecureStore secureStore = SecureStore.getInstance(activity);
                    secureStore.clearAll();
                }
                Intent intent = new Intent(activity, RouterResetActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the existing task, so Back cannot
                // return to screens of the reset router.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("routerId", routerId);
                intent.putExtra("routerName", routerName);

                activity.startActivity(intent);
            }

            @Override
            public void onFailure(SdkException error) {
                // On failure the user stays on this screen with the error shown through the
                // activity.
                activity.showErrorMessage(error, null, null, false, false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Defaults for the FAQ intent; each of the four topic cases overwrites them. For example,
        // troubleshooting sends category 4 with the troubleshooting title.
        int category = 0;
        String topic = "";
        switch (view.getId()) {
            case R.id.burgerIcn: {
                ((MainActivity) getActivity()).toggleMenu();
                return;
            }
            case R.id.factoryResetRl: {
                showFactoryResetDialog();
                return;
            }
            case R.id.setup: {
                topic = getResources().getString(R.string.setup);
                category = 1;
                AnalyticsReporter.trackEvent(getActivity(), "help_setting_up_your_router", "Application", null,
                        "Help - Setting up your router", null, "Help", null, routerId);
                break;
            }
            case R.id.getting_started: {
                topic = getResources().getString(R.string.getting_started);
                category = 2;
                AnalyticsReporter.trackEvent(getActivity(), "help_getting_started", "Application", null,
                        "Help - Getting started", null, "Help", null, routerId);
                break;
            }
            case R.id.using_shg: {
                topic = getResources().getString(R.string.using_shg);
                category = 3;
                AnalyticsReporter.trackEvent(getActivity(), "help_using_the_app", "Application", null,
                        "Help - Using the app", null, "Help", null, routerId);
                break;
            }
            case R.id.troubleshooting: {
                topic = getResources().getString(R.string.troubleshooting);
                category = 4;
                AnalyticsReporter.trackEvent(getActivity(), "help_troubleshooting", "Application", null,
                        "Help - Troubleshooting", null, "Help", null, routerId);
                break;
            }
            // The contact row opens its own activity and returns, so it never reaches the FAQ
            // intent.
            case R.id.contact:
                startActivity(new Intent(getContext(), ContactUsActivity.class));
                AnalyticsReporter.trackEvent(getActivity(), "about_contact_us",
                        "Application", null, "About - Contact us", null, "Help", null, routerId);
                return;
        }


        // Reached only from the setup, getting-started, using and troubleshooting rows; the
        // "category" number 1 to 4 tells SupportFAQActivity which section to show.
        Intent intent = new Intent(getActivity(), SupportFAQActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("title", topic);
        startActivity(intent);
    }
}
