/*
 * Shows one router's devices as a sectioned list, in a mode taken from the launch arguments.
 * Without arguments (mode 1) the fragment is the main screen: it registers local broadcast
 * receivers, offers pull-to-refresh, a reload footer and vulnerability scan controls. With
 * arguments it shows a closable, filtered list and loads data at once. loadDevices asks the
 * hosting BaseActivity to fetch router data, and refreshList or a receiver then hands the cached
 * DeviceList to DeviceListAdapter.setDevices, which groups devices into dated sections that
 * getView binds as header or device rows. Scan broadcasts drive showScanProgress and
 * updateScanState, which toggle the scan views and refetch results and devices. The router field
 * is looked up again from RouterManager by most methods and shared by the callbacks that read it
 * later.
 */
package com.intel.shg.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.DeviceDetailsActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.OnlineFirstComparator;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.views.DeviceCoachDialog;
import com.intel.shg.views.DeviceNameDialog;
import com.intel.shg.views.MHorizontalScrollView;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.Device.OnlineStatus;
import com.zenrivio.shp.router.DeviceList;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.ParentalControlManager;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;
import com.zenrivio.shp.vulnscan.VulnerabilityScanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Several asynchronous callbacks below check isFragmentGone, inherited from BaseFragment, before
 * they touch the activity or views.
 */
public class DeviceListFragment extends BaseFragment {

    ListView deviceListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private View progressContainer;
    private View scanStartIcon;
    private TextView homeTextView;
    private ImageView upArrowImage;
    private View topBanner;
    /**
     * Created on the main looper in onCreateView; showCoachMarkDelayed posts to it, so that method
     * needs onCreateView to have run first.
     */
    private Handler handler;
    private View rootView;
    /**
     * Loaded from the FontAwesome asset in onCreateView and applied to the OS label, whose text is
     * a glyph string from DeviceUtils2.osIcon.
     */
    private Typeface iconTypeface;
    DeviceListAdapter adapter;
    /**
     * Holds the most recently shown coach dialog so dismissCoachMark can close it; stays null
     * until showCoachMark gets past all of its early returns.
     */
    private com.intel.shg.views.DeviceCoachDialog coachMark;
    private ScanStatusReceiver scanStatusReceiver;
    private DeviceInfoReceiver deviceInfoReceiver;
    /**
     * Makes onResume skip refreshList on the first resume and refresh on every later one.
     */
    private boolean resumedOnce = false;
    /**
     * Set from the "routerId" argument in the other modes; in mode 1 it is null until refreshList
     * copies it from the hosting BaseActivity.
     */
    private String routerId;
    /**
     * Replaced by many methods with a fresh RouterManager lookup; the scan-start confirmation and
     * the row click read whatever value was stored last.
     */
    private RouterConfig router;

    // 1 is the device list of the main screen; other modes come from the launch arguments
    private int launchMode = 1;
    /**
     * Reused and mutated by each startOfDay call, so day boundaries are local midnight in the
     * device's default time zone.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    /**
     * Filter for the argument-driven modes, replaced in setDevices from the "device_ids" argument;
     * mode 2 opens a dialog for its first entry.
     */
    private List<String> deviceIds = new ArrayList<>();
    /**
     * Adapter position of the row whose swipe menu last snapped open; starts as INVALID_POSITION
     * (-1), for which revealMenu finds no child and does nothing.
     */
    private int selectedPosition = AbsListView.INVALID_POSITION;

    /**
     * A fragment built here has no arguments, so onCreateView puts it in mode 1 and registers the
     * receivers.
     */
    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bundle without "launch_mode" gives getInt's default 0; mode 0 then gets the non-main
        // layout yet still opens the details activity on row click.
        Bundle bundle = getArguments();
        if(bundle != null){
            launchMode = bundle.getInt("launch_mode");
            routerId = bundle.getString("routerId");
        } else {
            launchMode = 1;
            // Receivers are registered only when there are no arguments; onDestroy unregisters
            // them when launchMode is 1.
            registerReceivers();
        }
        rootView = inflater.inflate(R.layout.device_fragment, container, false);
        RelativeLayout upArrowLayout = rootView.findViewById(R.id.deviceViewUpArrowLayout);
        adapter = new DeviceListAdapter();
        swipeRefreshLayout = rootView.findViewById(R.id.device_fragment_swipe_refresh_layout);
        homeTextView = rootView.findViewById(R.id.homeTvDeviceFragment);
        upArrowImage = rootView.findViewById(R.id.upArrowIvDeviceFragment);
        deviceListView = rootView.findViewById(R.id.device_fragment_list);
        topBanner = rootView.findViewById(R.id.topBannerRl);

        deviceListView.setAdapter(adapter);

        // Non-main modes: action bar with a close button that finishes the activity, no devices
        // header, no pull-to-refresh or up arrow, and devices are fetched at once.
        if(launchMode != 1){
            rootView.findViewById(R.id.actionBar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.devicesHeader).setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
            upArrowLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.device_list_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            topBanner.findViewById(R.id.filterView).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white_color));
            topBanner.findViewById(R.id.view_separator).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_separator));

            // Mode 2 adds the top banner asking the user to identify a device.
            if (launchMode == 2) {
                topBanner.setVisibility(View.VISIBLE);
                TextView textView = rootView.findViewById(R.id.topBannerTv);
                // setTextAppearance(int) exists only from API 23; earlier versions need the
                // overload that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    textView.setTextAppearance(getActivity(), R.style.InfoText_Regular);
                } else {
                    textView.setTextAppearance(R.style.InfoText_Regular);
                }
                textView.setText(R.string.banner_identify_device);
            }

            rootView.findViewById(R.id.leftIv).setVisibility(View.GONE);
            loadDevices();

        } else {
            // Main mode only: swipe-down binding, pull-to-refresh, scan controls and a reload
            // footer.
            bindSwipeDown(upArrowLayout, 0);
            setRefreshListener();
            initClickListeners();

            // The footer is a ListView footer, not an adapter item, so adapter positions still
            // start at the first section header.
            View footerView = inflater.inflate(R.layout.layout_device_list_footer, null);
            deviceListView.addFooterView(footerView);

            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // invalidate current DataCache and load the devices afresh
                    DataCache cache = SHGApplication.getRouterSession(routerId);
                    // Without a session for routerId the footer tap does nothing; otherwise the
                    // whole router cache is cleared, which forces loadDevices to fetch again.
                    if (cache == null) return;
                    cache.clear();
                    swipeRefreshLayout.setRefreshing(true);
                    deviceListView.smoothScrollToPosition(0);
                    loadDevices();
                }
            });
        }
        handler = new Handler(getActivity().getMainLooper());
        // The asset font is read again for each created view.
        iconTypeface= Typeface.createFromAsset(getActivity().getAssets(), "fonts/FontAwesome.otf");
        return rootView;
    }

    /**
     * Opens the naming dialog for one device; the dismiss listener calls refreshList so edits made
     * in the dialog show in the list.
     */
    private void showDeviceDialog(Device device) {

        router = RouterManager.getInstance().getRouterById(((BaseActivity) getActivity()).routerId);
        DeviceNameDialog dialog = new DeviceNameDialog(getContext(), device, router.getRouterId());
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshList();
            }
        });
    }

    /**
     * A device without a parental control profile is never reported as paused.
     */
    private boolean isPaused(ParentalControl profile) {
        if (profile == null) return false;
        else return profile.isNetworkPaused();
    }

    private void showCoachMark(View anchor) {

        // Returns early once every relevant coach is marked shown; the vulnerability coach only
        // counts when the subscription includes vulnerability scans. The blocked-device part
        // counts as done either with no blocked devices and that coach not yet shown, or with
        // blocked devices and it shown.
        router = RouterManager.getInstance().getRouterById(((BaseActivity) getActivity()).routerId);
        // once all device coach marks have been shown, no more coaches
        if (((adapter.blockedCount < 1 && !AppPrefs.isBlockedDeviceCoachShown(getActivity())) ||
                (adapter.blockedCount > 0 && AppPrefs.isBlockedDeviceCoachShown(getActivity()))) &&
                AppPrefs.isDeviceDetailCoachShown(getActivity()) &&
                AppPrefs.isDeviceProtectionCoachShown(getActivity()) &&
                AppPrefs.isDeviceEditCoachShown(getActivity()) && AppPrefs.isScanCoachShown(getActivity()) && (!router.getSubscription().isVulScan() || AppPrefs.isVulnerabilityCoachShown(getActivity()))) {
            return;
        }

        // The anchor must contain list_header_rl; its height becomes the coach offset so the coach
        // is placed below that header.
        if (anchor.findViewById(R.id.list_header_rl) == null) return;

        DataCache routerSession = SHGApplication.getRouterSession(routerId);
        // No coach while all profiles are paused.
        if (routerSession.profiles.isAllPaused()) return; // NO coach during pause-all

        coachMark = new DeviceCoachDialog(getActivity(), R.layout.device_coach_mark, routerId);
        coachMark.setOffset(anchor.findViewById(R.id.list_header_rl).getHeight());
        coachMark.showOn(anchor);
    }

    /**
     *  Register for device scan & device info events
     */
    private void registerReceivers()
    {
        // Receiver objects are created once and reused, so a repeated call registers the same
        // instances again. LocalBroadcastManager only delivers broadcasts sent inside this
        // process.
        if (scanStatusReceiver == null) {
            scanStatusReceiver = new ScanStatusReceiver();
        }
        IntentFilter scanStatusIntentFilter = new IntentFilter("com.zenrivio.shp.SCAN_STATUS");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scanStatusReceiver, scanStatusIntentFilter);

        if (deviceInfoReceiver == null) {
            deviceInfoReceiver = new DeviceInfoReceiver();
        }
        IntentFilter deviceInfoIntentFilter = new IntentFilter("com.zenrivio.shp.DEVICE_INFO_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceInfoReceiver, deviceInfoIntentFilter);
    }

    /**
     * intialize click lisetners
     */
    private void initClickListeners() {
        // These scan views are looked up only here, that is only in mode 1; showScanProgress and
        // resetScanProgress dereference them.
        scanStartIcon = rootView.findViewById(R.id.scanStartIv);
        progressBar = rootView.findViewById(R.id.circularProgressbar);
        progressContainer = rootView.findViewById(R.id.circularProgressbarRl);

        // Tapping the spinning progress stops the scan with reason "STOPPED", refetches the device
        // list into the adapter, then updateScanState resets the views and fetches results plus
        // devices once more.
        progressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                router = RouterManager.getInstance().getRouterById(((BaseActivity) getActivity()).routerId);
                router.getVulnerabilityScanner().stopScan("STOPPED");
                SHGApplication.getRouterSession(routerId).devices.invalidate();
                SHGApplication.getRouterSession(routerId).devices.refresh(new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        adapter.setDevices(SHGApplication.getRouterSession(routerId).devices);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(SdkException e) {

                    }
                });

                updateScanState();
            }
        });

        // With no cached devices a refresh dialog is offered instead of a scan; otherwise the user
        // confirms, the progress shows and the scan is started on the stored router.
        scanStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SHGApplication.getRouterSession(routerId).devices == null  || SHGApplication.getRouterSession(routerId).devices.getDevices().isEmpty()) {
                    showNoDevicesDialog();
                } else {
                    ((BaseActivity) getActivity()).showAlertDialog(getString(R.string.scan_dialog_title), getString(R.string.scan_dialog_message), getString(R.string.start_scan), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                showScanProgress();
                                router.getVulnerabilityScanner().startScan();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Refresh waits one second on the calling thread's looper, then clears the router session and
     * reloads with the refresh spinner showing; loadDevices' callback stops it.
     */
    private void showNoDevicesDialog() {
        ((BaseActivity) getActivity()).showAlertDialog(getString(R.string.whoops), getString(R.string.scan_dialog_message_nodevices), getString(R.string.refresh), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SHGApplication.getRouterSession(routerId).clear();
                        swipeRefreshLayout.setRefreshing(true);
                        loadDevices();
                    }
                }, 1000);

            }
        }, null);
    }

    /**
     *  Display scan progress in the device view
     */
    private void showScanProgress() {
        try {
            // A scan result dialog kept by the application is closed before progress is shown;
            // dismissing one whose window is already detached throws IllegalArgumentException,
            // which is only logged.
            Dialog dialog = ((SHGApplication) getActivity().getApplication()).scanResultDialog;
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            AppLogger.logDebug("Dialog is not attached to window : " + e.getMessage());
        }

        // Indeterminate because no percentage is tracked; resetScanProgress turns this off and
        // zeroes the bar.
        progressBar.setIndeterminate(true);

        if (progressContainer != null)
            progressContainer.setVisibility(View.VISIBLE);

        if (scanStartIcon != null)
            scanStartIcon.setVisibility(View.GONE);

        if (topBanner != null) {
            topBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a scan ends for any reason: restore the idle scan views, then fetch results and
     * devices.
     */
    private void updateScanState() {
        if (isFragmentGone()) return;
        resetScanProgress();
        startScan();
    }

    /**
     * Reverses showScanProgress: hide the spinner and banner, show the start icon again.
     */
    private void resetScanProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.GONE);
        scanStartIcon.setVisibility(View.VISIBLE);
        topBanner.setVisibility(View.GONE);
    }
    /**
     * Refreshes the router data and the device list after a scan
     */
    private void startScan() {
        // Does not start a scan: it fetches the latest scan results, showing them through
        // SHGApplication.showScanResult on success and a failure message otherwise, and in
        // parallel refetches the device list. The two requests are independent and may finish in
        // either order.
        if (isFragmentGone()) return;
        ((BaseActivity)getActivity()).showProgressDialog();
        router.getVulnScanManager().refreshResults(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) return;
                ((BaseActivity)getActivity()).hideProgressDialog();
                SHGApplication application = ((SHGApplication) getActivity().getApplication());
                application.showScanResult(routerId);
            }

            @Override
            public void onFailure(SdkException e) {
                if (isFragmentGone()) return;
                ((BaseActivity)getActivity()).hideProgressDialog();
                ((BaseActivity)getActivity()).showMessage(null, getResources().getString(R.string.msg_fail), null);
            }
        });
        // invalidate before refresh so the refresh fetches instead of reusing cached devices;
        // failures are ignored and the list keeps its old contents.
        SHGApplication.getRouterSession(routerId).devices.invalidate();
        SHGApplication.getRouterSession(routerId).devices.refresh(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                adapter.setDevices(SHGApplication.getRouterSession(routerId).devices);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(SdkException e) {

            }
        });

    }

    private void setRefreshListener() {
        // Pull-to-refresh clears the whole router cache before loading; the spinner stops in
        // loadDevices' callback on success and on error alike.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SHGApplication.getRouterSession(routerId).clear(); // invalidate the cache
                loadDevices();
            }
        });
    }

    /**
     * Receives scan status (started, stopped, completed, timeout) broadcasts and updates the
     * scan views.
     */
    public class ScanStatusReceiver extends BroadcastReceiver {
        /**
         * Synchronized on the receiver instance. Broadcasts are dropped when the fragment is
         * detached, the router is not ready, or "router_id_extra" names another router; a missing
         * extra counts as another router.
         */
        @Override
        public synchronized void onReceive(final Context context, Intent intent) {
            if (context == null || getActivity() == null || isFragmentGone()) return;
            if (!DeviceUtils2.isRouterReady(routerId)) return;

            String senderRouterId = intent.getStringExtra("router_id_extra");
            AppLogger.logWarning("current routerId:" + routerId + " & routerId of Scan completed: " + senderRouterId);
            if (senderRouterId == null || !senderRouterId.equals(routerId)) {
                AppLogger.logWarning("Scan status coming for different router");
                return;
            }
            String state = intent.getStringExtra("scan_state");
            // A missing "error_code" gives -1, which matches neither error branch, so the scan
            // state decides.
            int errorCode = intent.getIntExtra("error_code", -1);
            AppLogger.logWarning("current state is " + state);
            AppLogger.logWarning("Error code  is " + errorCode);

            //If the scan failed, reset the view. Otherwise, mark the scan complete.
            if(errorCode == 10006)
            {
                resetScanProgress();
                ((BaseActivity) getActivity()).showMessage(null, getResources().getString(R.string.no_internet_connection), null);
                return;
            }

            if(errorCode == 10008 || errorCode == 10004)
            {
                resetScanProgress();
                ((BaseActivity) getActivity()).showMessage(null, getResources().getString(R.string.msg_fail), null);
                return;
            }

            // "STARTED" shows progress; every other state, including unlisted ones via default,
            // resets the views and fetches results.
            switch (state) {
                case "STARTED":
                    showScanProgress();
                    break;
                case "STOPPED":
                case "COMPLETED":
                case "TIMEOUT":
                default:
                    updateScanState();
                    break;
            }
        }
    }

    /**
     * Adapter over a flat list in which header entries (device null, view type 0) precede the
     * device entries (view type 1) of their section.
     */
    public class DeviceListAdapter extends BaseAdapter {


        /**
         * Header entries carry a title and no device; device entries carry a null title. isToday
         * only colours headers; isBlocked colours headers and decides the block/unblock direction
         * of a device row.
         */
        public class DeviceListItem {
            final String title;
            final Device device;
            final boolean isToday;
            boolean isBlocked;
            ParentalControl deviceState;

            public DeviceListItem(String title, Device device, ParentalControl deviceState, boolean isToday, boolean isBlocked) {
                this.title = title;
                this.device = device;
                this.isToday = isToday;;
                this.isBlocked = isBlocked;
                this.deviceState = deviceState;
            }
        }

        /**
         * Rebuilt by setDevices on each call; getView, the row click and the swipe actions all
         * index into it by position.
         */
        final ArrayList<DeviceListItem> items = new ArrayList<>();
        /**
         * Size of the blocked section from the last setDevices; the coach logic reads it.
         */
        public int blockedCount = 0;


        /**
         * When a different row snaps, the previously selected row is scrolled back to its resting
         * offset before the new position is remembered, so at most one row tracked here stays
         * open.
         */
        public MHorizontalScrollView.SnapListener swipeListener = new MHorizontalScrollView.SnapListener()
        {
            @Override
            public void onSnapped(int position) {

                if(selectedPosition != position)
                {
                    revealMenu(selectedPosition);

                    selectedPosition = position;

                }
            }
        };

        private void bindSwipeMenu(final View rootView, final int position)
        {
            // Hides the menus until the scroll view sits at its resting offset, then shows them 50
            // ms later. Touch is locked in the non-main modes and for excluded devices.
            if (isFragmentGone()) return;
            final View blockMenuContainer = rootView.findViewById(R.id.revealBehindViewContainer);
            blockMenuContainer.setVisibility(View.INVISIBLE);

            final MHorizontalScrollView scrollView = rootView.findViewById(R.id.scrollView);
            scrollView.touchLocked = (launchMode != 1) || items.get(position).device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED;

            View currView = rootView;
            // Makes the menu container as tall as the row's scroll view.
            currView.findViewById(R.id.revealBehindViewContainer).getLayoutParams().height = scrollView.getHeight();

            final View blockMenu = currView.findViewById(R.id.deviceListBlockMenu);
            final View editMenu = currView.findViewById(R.id.deviceListEditMenu);
            final View boostMenu = currView.findViewById(R.id.deviceListBoostMenu);

            View blockTransparentView = currView.findViewById(R.id.transparentViewForBlockMenu);
            View editTransparentView = currView.findViewById(R.id.transparentViewForEditDevcMenu);
            View boostTransparentView = currView.findViewById(R.id.transparentViewForBoostMenu);

            TextView blockText = currView.findViewById(R.id.deviceListBlockMenuTv);
            // Label reads "unblock" when getBlocked() is 1, otherwise "block".
            blockText.setText(getString(items.get(position).device.getBlocked() == 1 ? R.string.device_list_status_unblock : R.string.device_list_status_block));


            setBlockAction(blockTransparentView, position);
            setEditAction(editTransparentView, position);

            // measure(0, 0) uses UNSPECIFIED specs, so the block width is known even before
            // layout; edit and boost use getWidth, which is 0 until they have been laid out.
            blockMenu.measure(0, 0);
            int blockWidth = blockMenu.getMeasuredWidth();
            final int editWidth = editMenu.getWidth();
            final int boostWidth = boostMenu.getWidth();

            blockTransparentView.getLayoutParams().width = blockWidth;
            editTransparentView.getLayoutParams().width = editWidth;
            boostTransparentView.getLayoutParams().width = boostWidth;

            LinearLayout.LayoutParams linearParams  = (LinearLayout.LayoutParams)blockTransparentView.getLayoutParams();
            linearParams.width = blockWidth;
            blockTransparentView.setLayoutParams(linearParams);
            blockTransparentView.setFocusableInTouchMode(false);

            // The boost menu is always hidden here; its getWidth value still feeds the RTL
            // offsets.
            boostMenu.setVisibility(View.GONE);
            boostTransparentView.setVisibility(View.GONE);

            router = RouterManager.getInstance().getRouterById(routerId);
            if (router != null) {
                Subscription subscription = router.getSubscription();
                // Without device blocking in the subscription the block menu is hidden and its
                // width counts as 0, so the row rests at scroll 0.
                if (subscription != null && !subscription.isDeviceBlock()) {
                    blockMenu.setVisibility(View.GONE);
                    blockTransparentView.setVisibility(View.GONE);
                    blockWidth = 0;
                }
            }

            // Offsets swap sides in RTL. Example: LTR with block width 120 and boost width 0 gives
            // left 120 and right 0.
            final int leftOffset = (DeviceUtils2.isRtl() ? boostWidth : blockWidth);
            final int rightOffset = (DeviceUtils2.isRtl() ? blockWidth : boostWidth);

            scrollView.configure(swipeListener, position, leftOffset, rightOffset,   editWidth);

            final int blockOffset = blockWidth;
            // Posted so the scroll happens after layout; LTR scrolls right by the block width (120
            // in the example) to park the block menu off the left edge, RTL by edit plus boost
            // width.
            scrollView.post(new Runnable() {
                @Override
                public void run() {

                    // toggle menu position between blockMenu/ boostMenu in RTL mode
                    if(DeviceUtils2.isRtl())
                    {
                        scrollView.scrollTo(boostWidth + editWidth,0);
                    }
                    else{
                        scrollView.scrollTo(blockOffset,0);
                    }

                    // show swipe menu after initializing scrollView position.
                    scrollView.postDelayed(new Runnable() {
                        public void run() {
                            View currRootView = rootView;
                            currRootView.findViewById(R.id.revealBehindViewContainer).setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            });

        }

        private void bindHeader(View view, DeviceListItem item) {
            TextView textView = view.findViewById(R.id.device_list_header);
            textView.setText(item.title);
            // Header colour precedence: blocked, then today, then the default background.
            textView.setBackgroundResource(item.isBlocked ? R.color.clr_device_list_header_blocked : item.isToday ? R.color.clr_device_list_header_today : R.color.clr_app_background_end);
        }

        /**
         * Binds one device row: icon, name, manufacturer, OS glyph, click action, the delayed
         * swipe menu, then status icons.
         */
        private void bindDeviceRow(final View view, final DeviceListItem item, final int position)
        {
            final Device device = item.device;
            ImageView icon;
            icon = view.findViewById(R.id.device_list_device_icon);

            String iconName = DeviceUtils2.getTypeName(device.getDeviceType());
            // "generic" types get the unknown-device icon; other type names are looked up in
            // DeviceUtils2.listIcons.
            int resId = iconName.equals("generic") ?
                    R.drawable.icn_unknowndevice :
                    DeviceUtils2.listIcons.get(DeviceUtils2.getTypeName(device.getDeviceType()));
            icon.setImageResource(resId);

            TextView title = view.findViewById(R.id.device_list_device_name);
            TextView manufacturer = view.findViewById(R.id.device_list_device_manufacturer);
            title.setText(device.getDisplayName());
            manufacturer.setText(device.getManufacturer());

            TextView osIcon = view.findViewById(R.id.osIcon);
            String surrogate = DeviceUtils2.osIcon(device.getOs());
            osIcon.setTypeface(iconTypeface);
            osIcon.setText(surrogate);

            ImageView iv = view.findViewById(R.id.device_list_online_status);
            ImageView pcStatus = view.findViewById(R.id.device_list_pc_status);
            ImageView avStatus = view.findViewById(R.id.device_list_av_status);
            ImageView vulnerable = view.findViewById(R.id.iv_vulnerable);

            View root = view.findViewById(R.id.device_list_device_container);
            // The row content is made exactly screen-wide so it fills the view inside the
            // horizontal scroller while the menus sit beside it.
            root.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is fetched by position at click time; getItem gives null past the
                    // end, which the check below handles.
                    DeviceListItem deviceListItem = (DeviceListItem) adapter.getItem(position);
                    // ripple animation for lollipop and above
                    pressRipple(v.findViewById(R.id.device_list_device_container));

                    if (deviceListItem != null && deviceListItem.device != null) {
                        // Modes 0 and 1 open the details activity and report the screen to
                        // analytics; other modes open the naming dialog for the device captured at
                        // bind time.
                        if (launchMode == 0 || launchMode == 1) {
                            // show device detail page
                            DeviceDetailsActivity.launch(getContext(), deviceListItem.device.getId(), null, router.getRouterId());
                            AnalyticsReporter.trackScreen("Device details", null, null, null, routerId);
                        } else {
                            // show device details dialog
                            showDeviceDialog(device);
                        }
                    }
                }
            });

            // swipeMenu setup
            view.postDelayed(new Runnable() {
                // Runs on a later main-thread turn, after getView has returned.
                @Override
                public void run() {
                    // Skip when the list was rebuilt and this position no longer holds the row.
                    if (position < items.size() && items.get(position) == item)
                        bindSwipeMenu(view, position);
                }
            }, 10);

            // Excluded devices only get the cross icon and skip the vulnerability, parental
            // control, access and AV icons; the swipe menu posted above still binds, touch-locked.
            if (device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
                vulnerable.setVisibility(View.GONE);
                pcStatus.setVisibility(View.GONE);
                avStatus.setVisibility(View.GONE);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.icn_cross));
                return;
            }

            router = RouterManager.getInstance().getRouterById(((BaseActivity) getActivity()).routerId);
            Subscription subscription = router.getSubscription();
            // The vulnerability icon needs both a vulnerability-scan subscription and a vulnerable
            // device.
            boolean showVulnerableIcon = subscription != null && subscription.isVulScan() && device.isVulnerable();
            if(showVulnerableIcon)
                vulnerable.setVisibility(View.VISIBLE);
            else
                vulnerable.setVisibility(View.GONE);
            // The parental control icon is shown only when subscription.isParentalControlSubscribed() is true
            // and the device has a profile.
            if(subscription != null && subscription.isParentalControlSubscribed()){
                pcStatus.setVisibility(item.deviceState != null ? View.VISIBLE : View.GONE);
            }

            // show access state icon
            {
                iv.setVisibility(View.VISIBLE);
                // Access icon precedence: blocked, then offline, then paused (assigned to a
                // profile whose network is paused), otherwise online.
                if (device.getBlocked() == 1) {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.icn_device_status_blocked));
                } else if (device.getStatus() == OnlineStatus.OFFLINE) {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.icn_device_status_ofline));
                } else {
                    DataCache cache = SHGApplication.getRouterSession(routerId);
                    iv.setImageDrawable(
                            (cache.profiles.isDeviceAssigned(device) &&
                            isPaused(item.deviceState)) ? getResources().getDrawable(R.drawable.icn_status_paused) :
                                    getResources().getDrawable(R.drawable.icn_device_status_online));
                }
            }

            Drawable avStatusDrawable = null;
            // Only AV install pending or not installed show an AV icon; every other status hides
            // it and clears the drawable.
            switch(device.getAvStatus()) {
                case AV_INSTALL_PENDING:
                case AV_NOT_INSTALLED:
                    avStatus.setVisibility(View.VISIBLE);
                    avStatusDrawable = getResources().getDrawable(R.drawable.icn_av_status_not_installed);
                    break;
                default:
                    avStatus.setVisibility(View.GONE);
                    break;
            }
            avStatus.setImageDrawable(avStatusDrawable);
            view.setEnabled(true);

        }

        private void setBlockAction(View blockTransparentView, final int position)
        {

            // The new state is the opposite of the item's isBlocked, which is true only for rows
            // in the blocked section. Both result paths hide the progress dialog unless the
            // fragment is gone; success rebuilds the list and schedules a coach mark.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean state = !items.get(position).isBlocked;
                    // set block/unblock Device in deviceManager
                    ((BaseActivity) getActivity()).showProgressDialog();
                    SHGApplication.getRouterSession(routerId).devices.setBlocked(items.get(position).device, state, new ApiRequest.ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            refreshList();
                            showCoachMarkDelayed();
                        }

                        @Override
                        public void onFailure(SdkException e) {
                            if (isFragmentGone()) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            ((BaseActivity) getActivity()).showErrorMessage(e, null, getString(R.string.msg_fail),
                                    false, false);
                        }
                    });
                }
            };
            blockTransparentView.setOnClickListener(listener);
        }

        private void setEditAction(View editTransparentView, final int position)
        {
            // Editing opens the same naming dialog as a row click in the argument-driven modes.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeviceDialog(items.get(position).device);
                }
            };
            editTransparentView.setOnClickListener(listener);
        }

        public void revealMenu(int position)
        {
            // Converts an adapter position to a child index of the visible rows. Example: adapter
            // position 5, first visible position 3, no headers gives child 2; rows scrolled off
            // screen are skipped.
            position -= (deviceListView.getFirstVisiblePosition() - deviceListView.getHeaderViewsCount());
            if (position >= deviceListView.getChildCount()) return;
            View view = deviceListView.getChildAt(position);
            if (view == null)return;
            View blockMenu = view.findViewById(R.id.deviceListBlockMenu);
            View editDeviceMenu = view.findViewById(R.id.deviceListEditMenu);
            View boostMenu = view.findViewById(R.id.deviceListBoostMenu);
            HorizontalScrollView scrollView = view.findViewById(R.id.scrollView);
            if (scrollView == null)return;
            int blockMenuWidth = blockMenu.getWidth();
            router = RouterManager.getInstance().getRouterById(routerId);
            Subscription subscription = router.getSubscription();
            // Same resting offsets as bindSwipeMenu: block width 0 without device blocking.
            if (subscription != null && !subscription.isDeviceBlock()) {
                blockMenuWidth = 0;
            }
            //the resting scroll position depends on the language reading direction
            scrollView.smoothScrollTo(DeviceUtils2.isRtl() ? (editDeviceMenu.getWidth() + boostMenu.getWidth()) : blockMenuWidth,0);
        }

        public void setDevices(DeviceList devices) {
            // Ignored while the fragment is not attached, since the section titles need resources.
            if (!isAdded()) {
                return;
            }

            items.clear();
            ArrayList<DeviceListItem> todayList = new ArrayList<>();
            ArrayList<DeviceListItem> yesterdayList = new ArrayList<>();
            ArrayList<DeviceListItem> last7List = new ArrayList<>();
            ArrayList<DeviceListItem> last30List = new ArrayList<>();
            ArrayList<DeviceListItem> olderList = new ArrayList<>();
            ArrayList<DeviceListItem> blockedList = new ArrayList<>();
            ArrayList<DeviceListItem> excludedList = new ArrayList<>();

            // Ages are compared between local midnights, so they are whole days.
            long now = startOfDay(System.currentTimeMillis());

            if(getArguments() != null) {
                // A "device_ids" argument replaces the filter; if arguments exist without it, the
                // previous list (initially empty) is kept and the loop below then keeps no device.
                ArrayList<String> deviceIds = getArguments().getStringArrayList("device_ids");
                if (deviceIds != null) {
                    DeviceListFragment.this.deviceIds = deviceIds;
                }
            }
            ParentalControlManager pcManager = SHGApplication.getRouterSession(routerId).profiles;
            List<Device> list = devices.getDevices();
            // Non-main modes never list excluded devices.
            if (launchMode != 1) {
                list = devices.getUnexcludedDevices();
            }

            // Online-first order from the comparator is kept inside every section, because devices
            // are appended in this order.
            Collections.sort(list, new OnlineFirstComparator());

            for (Device device : list) {
                // With any arguments present, only devices whose ids are in deviceIds are shown.
                if (getArguments() != null) {
                    if (!deviceIds.contains(device.getId()))
                        continue;
                }

                // getLastSeen is in seconds, hence the 1000L. Example: seen yesterday at 23:00
                // gives age one day (yesterday); 6 days gives last week; 8 days gives last 30
                // days; 40 days is kept only with a profile and otherwise dropped.
                long lastSeen = startOfDay(1000L * device.getLastSeen());
                long age = now - lastSeen;
                ParentalControl profile = pcManager.getProfileForDevice(device);

                router = RouterManager.getInstance().getRouterById(routerId);
                Subscription subscription = router.getSubscription();
                // Exclusion and blocking take priority over age, each only when the subscription
                // includes that feature; otherwise such devices fall into the dated sections.
                if (subscription.isDeviceExclusion() && device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
                    excludedList.add(new DeviceListItem(null, device, profile, false, false));
                } else if (subscription.isDeviceBlock() && device.getBlocked() == 1)
                    blockedList.add(new DeviceListItem(null, device, profile, false, true));
                else if (age < DateUtils.DAY_IN_MILLIS)
                    todayList.add(new DeviceListItem(null, device, profile, false, false));
                else if (age < 2 * DateUtils.DAY_IN_MILLIS)
                    yesterdayList.add(new DeviceListItem(null, device, profile, false, false));
                else if (age < DateUtils.WEEK_IN_MILLIS)
                    last7List.add(new DeviceListItem(null, device, profile, false, false));
                else if (age < 30L * DateUtils.DAY_IN_MILLIS)
                    last30List.add(new DeviceListItem(null, device, profile, false, false));
                else if (profile != null) // older devices are shown only if they have a parental control profile
                    olderList.add(new DeviceListItem(null, device, profile, false, false));

            }
            // Sections are added in the order today, yesterday, last week, last 30 days, older,
            // blocked, excluded; empty ones are left out, and titled headers only appear in mode
            // 1.
            blockedCount = blockedList.size();
            if (todayList.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_today), null, null, true, false));
                items.addAll(todayList);
            }
            if (yesterdayList.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_yesterday), null, null, false, false));
                items.addAll(yesterdayList);
            }
            if (last7List.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_last_week), null, null, false, false));
                items.addAll(last7List);
            }
            if (last30List.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_last_thirty_days), null, null, false, false));
                items.addAll(last30List);
            }
            if (olderList.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_older), null, null, false, false));
                items.addAll(olderList);
            }
            if (blockedList.size() > 0) {
                // The blocked header is created with isBlocked true so bindHeader gives it the
                // blocked colour.
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_blocked), null, null, false, true));
                items.addAll(blockedList);
            }
            if (excludedList.size() > 0) {
                if (launchMode == 1) items.add(new DeviceListItem(getResources().getString(R.string.device_list_excluded), null, null, false, false));
                items.addAll(excludedList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null rather than throwing for positions past the end, such as a footer row.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever setDevices rebuilds the list.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Header entries have no device and map to type 0, device rows to type 1, matching the
            // two types in getViewTypeCount.
            return items.get(position).device == null ? 0 : 1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // ListView recycles views per view type, so a recycled view already has the layout for
            // this position's type.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int resId = getItemViewType(position) == 0 ? R.layout.layout_device_list_row_header : R.layout.layout_device_list_row;
                view = inflater.inflate(resId, parent, false);
            }
            // ripple effect on device row when click
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.findViewById(R.id.device_list_device_container) != null) {
                view.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple));
            } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && view.findViewById(R.id.device_list_device_container) != null) {
                view.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.white));
            }

            DeviceListItem item = items.get(position);
            switch (getItemViewType(position)) {
                case 0:
                    bindHeader(view,item);
                    break;
                case 1:
                    bindDeviceRow(view,item,position);
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }


    /**
     * Rebuilds the list from the cached devices without fetching; nothing happens while the cache
     * has no device list.
     */
    public class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || isFragmentGone()) return;
            if (SHGApplication.getRouterSession(routerId).devices != null) {
                adapter.setDevices(SHGApplication.getRouterSession(routerId).devices);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the hosting BaseActivity to load router data; non-main modes show a progress dialog
     * that the callback hides.
     */
    void loadDevices() {
        router = RouterManager.getInstance().getRouterById(routerId);
        if (getActivity() == null) return;
        if (launchMode != 1) ((BaseActivity) getActivity()).showProgressDialog();
        ((BaseActivity) getActivity()).loadRouterData(new DataCache.FetchCallback() {
            @Override
            public void onResult(DataCache.Result result) {
                if (isFragmentGone()) return;
                if (launchMode != 1)  ((BaseActivity) getActivity()).hideProgressDialog();
                // A non-null result means the load failed and carries the error; a null result
                // triggers the score change check.
                if (result != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    ((BaseActivity) getActivity()).showErrorMessage(result.error, null, getResources().getString(R.string.error_device_list_download), false, true);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    ScoreTracker.getInstance().checkScoreChange();
                }
                // Only non-main modes rebuild the list here.
                if (launchMode != 1)
                    refreshList();
                // Mode 2 has no headers, so one item means one device; its naming dialog opens,
                // looked up by the first requested id.
                if (launchMode == 2 && adapter.items.size() == 1) {
                    Device device = SHGApplication.getRouterSession(routerId).devices.findById(deviceIds.get(0));
                    showDeviceDialog(device);
                }
            }
        });
    }

    /* Refreshes the list from the cached data */
    public void refreshList() {
        if (isFragmentGone()) return;

        // Replaces routerId with the hosting activity's, then gives up without a session, router
        // or subscription.
        routerId = ((BaseActivity)getActivity()).routerId;

        DataCache dataCache = SHGApplication.getRouterSession(routerId);
        router = RouterManager.getInstance().getRouterById(routerId);
        if (dataCache == null || router == null)
            return;
        Subscription subscription = router.getSubscription();
        if (subscription == null)
            return;
        if (dataCache.devices != null) {
            adapter.setDevices(SHGApplication.getRouterSession(routerId).devices);
            adapter.notifyDataSetChanged();
        }

        if (launchMode == 1) {
            // Shows the scan icon when scans are subscribed and no progress is showing;
            // progressContainer is null outside mode 1, so this only runs there.
            if (subscription.isVulScan() && progressContainer != null && progressContainer.getVisibility() != View.VISIBLE) {
                scanStartIcon = rootView.findViewById(R.id.scanStartIv);
                scanStartIcon.setVisibility(View.VISIBLE);
            }

            VulnerabilityScanner scanner = router.getVulnerabilityScanner();
            // A scan still running, for example when returning to the screen, switches the view
            // back to progress.
            if (subscription.isVulScan() && scanner.isScanActive()) {
                showScanProgress();
            }
        }
    }

    /* Shows the coach mark after a one second delay. */
    public void showCoachMarkDelayed() {
        // Skipped when every coach is already shown or the list is empty; otherwise waits one
        // second and rechecks that the fragment and activity are still alive.
        if (AppPrefs.allCoachesShown(getActivity()) || adapter.isEmpty()) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentGone() && !getActivity().isFinishing()) {

                    // Blocked devices set DeviceCoachDialog.coachAllowed; the host is cast to
                    // MainActivity and the coach shows only when its deviceOffset equals its
                    // currentOffset.
                    if(adapter.blockedCount > 0)
                        DeviceCoachDialog.coachAllowed = true;
                    if (((MainActivity)getActivity()).deviceOffset == ((MainActivity) getActivity()).currentOffset)
                        showCoachMark(rootView);
                }
            }
        }, 1000);
    }

    public void dismissCoachMark() {
        // Safe to call before any coach was created: a null coachMark is ignored.
        if (coachMark != null) coachMark.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume only sets the flag, and nothing happens while the router is not ready.
        if (!DeviceUtils2.isRouterReady(routerId)) return;
        if (resumedOnce) {
            refreshList();
        }
        resumedOnce = true;
    }

    /**
     * Truncates a millisecond time to local midnight of the same day, e.g. 14:35:20.123 becomes
     * 00:00:00.000.
     */
    long startOfDay(long now) {
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     *  Adds a ripple effect to the view on 'press' transition.
     *
     *  @param v  view to apply ripple effect
     */
    protected void pressRipple(final View v) {

        // Only a RippleDrawable background on API 21+ reacts: it enters pressed and enabled state
        // and is cleared 200 ms later; other backgrounds are left alone.
        Drawable drawable = v.getBackground();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof RippleDrawable) {
                final RippleDrawable rd = (RippleDrawable) drawable;
                rd.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rd.setState(new int[]{});
                    }
                }, 200);
            }
        }
    }

    public void setHeaderVisible(boolean visibility) {
        // INVISIBLE rather than GONE keeps the header's space in the layout.
        homeTextView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        upArrowImage.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors onCreateView, where only mode 1 registered the two receivers.
        if (launchMode == 1) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scanStatusReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceInfoReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
