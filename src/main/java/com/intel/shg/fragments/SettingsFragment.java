/*
 * Builds the settings screen for the router that the hosting activity names, and shows that
 * router's UTC offset. onCreateView resolves routerId and caches its RouterConfig, wires the row
 * clicks and reveals the home/away and voice rows according to the router's subscription.
 * updateOffset re-reads the timezone from RouterManager and writes the formatted offset into
 * offsetText. It runs on every onResume and again when the timezone dialog opened from onClick is
 * dismissed. The other rows start activities that carry routerId.
 */
package com.intel.shg.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.HomeAwayDeviceListActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.VoiceSettingsActivity;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView, which runs before onResume, so updateOffset can always write to
     * it.
     */
    private TextView offsetText;

    private String routerId;
    /**
     * Cached once per view creation and used by onClick for its timezone check, while updateOffset
     * looks the router up again to see any newer value.
     */
    private RouterConfig router;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.burgerIcn).setOnClickListener(this);
        view.findViewById(R.id.timezone_layout).setOnClickListener(this);
        view.findViewById(R.id.haSettingsRl).setOnClickListener(this);
        view.findViewById(R.id.alexaSettingsRl).setOnClickListener(this);

        // The host must be a BaseActivity; routerId is reused by updateOffset, the dialog and the
        // "routerId" extras.
        routerId = ((BaseActivity) getActivity()).getRouterId();
        router = RouterManager.getInstance().getRouterById(routerId);

        offsetText = view.findViewById(R.id.timezone);

        // Router and subscription are used without null checks, so the router must be registered
        // in RouterManager when the view is built.
        Subscription subscription = router.getSubscription();
        // These rows are only ever made visible here; without the matching subscription flag they
        // keep the visibility set in the layout.
        if (subscription.isHomeAway()) {
            view.findViewById(R.id.haSettingsRl).setVisibility(View.VISIBLE);
        }

        if (subscription.isVoiceCommand() || subscription.isVoiceGoogle()) {
            view.findViewById(R.id.alexaSettingsRl).setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void updateOffset() {
        // Each early return leaves the label at its previous text rather than clearing it.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }

        if (isFragmentGone()) return;

        // A fresh lookup rather than the cached field, so a zone just saved by
        // TimezoneDialogFragment is picked up.
        String routerTimezone = RouterManager.getInstance().getRouterById(routerId).getTimezone();
        if (TextUtils.isEmpty(routerTimezone)) {
            return;
        }
        String offset = DeviceUtils2.formatUtcOffset(routerTimezone);
        // R.string.offset is used as a format string whose placeholder receives the formatted
        // offset.
        String label = String.format(getResources().getString(R.string.offset), offset);
        offsetText.setText(label);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtils2.isRouterReady(routerId)) {
            updateOffset();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.burgerIcn: {
                ((MainActivity) getActivity()).toggleMenu();
                return;
            }
            case R.id.timezone_layout: {
                // No dialog opens while the cached router has no timezone yet.
                if (router.getTimezone() == null) return;

                final TimezoneDialogFragment dialog = TimezoneDialogFragment.newInstance(routerId);
                dialog.show(getFragmentManager(), "timezone");
                // Forces the show transaction to run now, so getDialog on the next line returns
                // the created Dialog instead of null.
                getFragmentManager().executePendingTransactions();
                // This replaces the dialog's dismiss listener, so the call is forwarded to the
                // fragment's own onDismiss before the label is refreshed.
                dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog.onDismiss(dialogInterface);
                        updateOffset();
                    }
                });
                return;
            }
            case R.id.haSettingsRl: {
                intent = new Intent(getActivity(), HomeAwayDeviceListActivity.class);
                intent.putExtra("routerId", routerId);
                break;
            }
            case R.id.alexaSettingsRl: {
                intent = new Intent(getActivity(), VoiceSettingsActivity.class).putExtra("routerId", routerId);
                break;
            }
            default: {
                return;
            }
        }
        // Only the two activity rows reach this line; every other case returns earlier.
        startActivity(intent);
    }
}
