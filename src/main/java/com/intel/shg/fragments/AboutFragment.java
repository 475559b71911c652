/*
 * Shows the About screen and routes taps on four views through one click handler: start the quick
 * tour, open the app store page, open the obligations page, or toggle the side menu. Tapping the
 * version text opens a dialog with the gateway and app versions. onCreateView sets up the
 * listeners, reads appVersion from the package manager and takes routerId from the host activity.
 * The click paths read both fields, so they only hold useful values after onCreateView has run.
 * Each tour, rate and version action is first reported to AnalyticsReporter, tagged with routerId.
 */
package com.intel.shg.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.TourSplashActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
    /**
     * This is the package versionName read in onCreateView. It stays null when the lookup fails,
     * and the version dialog then shows the fetch-failed text after the mobile label.
     */
    private String appVersion;
    /**
     * Overwritten from the router config each time the version dialog opens. A null value selects
     * the fetch-failed wording for the gateway line.
     */
    private String gatewayVersion;
    /**
     * Copied from the hosting activity, which must be a BaseActivity. It tags analytics events, is
     * passed to the tour activity, and selects the router config for the version dialog.
     */
    private String routerId;

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    private void rateApp() {
        String event = "about_rate_the_app";

        AnalyticsReporter.trackEvent(getActivity(), event,
                "Application", null, "About - Rate the app", null,
                "Help", null, routerId);

        // Tries the store app's market scheme first. If no activity handles it, startActivity
        // throws ActivityNotFoundException, and the catch opens the same package page over HTTP in
        // whatever app handles web links.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Build.VERSION.SDK_INT;
        // NEW_DOCUMENT with MULTIPLE_TASK opens the store in a new task on every call. NO_HISTORY
        // drops that activity from history once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    private void showVersionDialog() {
        AnalyticsReporter.trackEvent(getActivity(), "about_version",
                "Application", null, null, null, null, null, routerId);

        AlertDialog sysDialog = new AlertDialog.Builder(getActivity()).create();
        StringBuilder message = new StringBuilder();
        // The gateway version is read from the router config each time the dialog opens, not once
        // at view creation.
        RouterConfig routerConfig = RouterManager.getInstance().getRouterById(routerId);
        gatewayVersion = routerConfig.getRouterVersion();
        // Both branches build the same two lines, gateway first and mobile second; only the
        // gateway value differs. Example: router version 2.1 and app version 3.0 give the
        // gateway_version text, a space, 2.1, a newline, then the mobile text followed by " v3.0".
        if (gatewayVersion != null) {
            message.append(getString(R.string.gateway_version))
                    .append(" ").append(gatewayVersion).append("\n")
                    .append(getString(R.string.mobile))
                    .append(TextUtils.isEmpty(appVersion) ? " "
                                    + getString(R.string.failed_to_fetch_version) : " v" + appVersion
                    );
        } else {
            message.append(getString(R.string.gateway_version))
                    .append(" ").append(getString(R.string.failed_to_fetch_version)).append("\n")
                    .append(getString(R.string.mobile))
                    .append(TextUtils.isEmpty(appVersion) ? " "
                                    + getString(R.string.failed_to_fetch_version) : " v" + appVersion
                    );

        }
        sysDialog.setMessage(message.toString());
        sysDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        sysDialog.setTitle(R.string.version_dialog_title);
        // Because the dialog is not cancelable, back or an outside tap won't close it; only the OK
        // button, which dismisses it, does.
        sysDialog.setCancelable(false);
        sysDialog.show();
    }

    @Override
    public void onClick(View view) {
        Context context = getActivity();
        // onCreateView registers these four ids with this listener. Any other id falls through and
        // does nothing.
        switch (view.getId()) {
            case R.id.tour:
                /**
                 * Track quick tour menu click event
                 */
                String event = "about_quick_tour";
                String tourTrigger = "Menu - Quick tour";

                AnalyticsReporter.trackEvent(getActivity(), event,
                        "Application", null, "About - Quick tour", null,
                        "Help", null, routerId);

                // The tour activity receives routerId and a tour_trigger label that names this
                // menu entry as the source.
                Intent intent = new Intent(context, TourSplashActivity.class);
                intent.putExtra("routerId", routerId);
                intent.putExtra("tour_trigger", tourTrigger);
                context.startActivity(intent);
                break;
            case R.id.rate:
                rateApp();
                break;
            case R.id.obligation:
                DeviceUtils2.openObligationsUrl(getContext());
                break;
            // This cast requires the fragment to be hosted in MainActivity.
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).toggleMenu();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.rate).setOnClickListener(this);
        view.findViewById(R.id.tour).setOnClickListener(this);
        view.findViewById(R.id.obligation).setOnClickListener(this);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);

        PackageManager pm = getActivity().getPackageManager();
        TextView versionTv = view.findViewById(R.id.versionTv);
        // The version text uses its own listener and does not go through onClick.
        versionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVersionDialog();
            }
        });
        // A failed lookup is only logged, and appVersion keeps its previous value.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }

        routerId = ((BaseActivity) getActivity()).routerId;
        return view;
    }
}
