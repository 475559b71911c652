/*
 * Shows a router's child profiles as a list that can be opened, assigned a device, or paused and
 * resumed. onCreateView reads the launch mode and router id, binds the views for that mode and
 * fetches router data. refreshProfiles then rebuilds the profile list from the router session
 * cache and passes it to ProfileListAdapter. The adapter groups rows into active profiles, then a
 * paused header and paused profiles. Pause and assignment requests run through the session's
 * profile manager, and their callbacks call refreshProfiles again so rows, banner and selection
 * stay in sync.
 */
package com.intel.shg.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.AddKidActivity;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.CoppaPrivacyActivity;
import com.intel.shg.activities.DeviceAssignmentActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.ProfileDetailActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.prefs.SecureStore;
import com.intel.shg.views.AnimationListenerAdapter;
import com.intel.shg.views.InterpolatorFactory;
import com.intel.shg.views.MHorizontalScrollView;
import com.intel.shg.views.PauseCoachMark;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.ParentalControlManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Many behaviours depend on launchMode, checked with isAssignMode and isProfileMode. Mode 2
 * selects a profile for a given device. Modes 0, 3, 4 and 5 open from a restricted list of profile
 * ids. Mode 1 is the full list with pause controls and the coach mark.
 */
public class ProfileListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created with the field, so the adapter exists before bindViews attaches it to the list view.
     */
    private ProfileListAdapter adapter = new ProfileListAdapter();

    /**
     * Request code for AddKidActivity; onActivityResult refreshes, finishes or goes back depending
     * on the result and on whether any profiles exist.
     */
    private static final int REQUEST_CREATE_KID = 1000;
    /**
     * Request code for CoppaPrivacyActivity; a RESULT_OK reply makes onActivityResult go on to
     * assignDeviceToProfile.
     */
    private static final int REQUEST_COPPA_CONSENT = 2;
    private String routerId;
    public ListView profileListView;
    private ImageView topRightButton;
    private BaseActivity host;
    private ParentalControlManager profileManager;
    /**
     * In assign mode, the device looked up from the "device_id" argument; assignDeviceToProfile
     * sends it, and bindProfileRow uses it to tick the profile that already holds it.
     */
    private Device assignedDevice;
    /**
     * Set only by a row tap in assign mode, which also enables the save button, so the save
     * handler and the COPPA result can rely on it being non-null.
     */
    private ParentalControl selectedProfile;
    /**
     * Copied from the manager's isAllPaused in refreshProfiles; drives the banner, the resume
     * pulse, the pause-button dialog and whether the coach mark is shown.
     */
    private boolean paused;
    private ImageView pauseButton;
    private View resumeView;
    private View topBanner;
    private TextView topBannerText;
    private View rootView;
    /**
     * Profile ids allowed in profile mode; refreshProfiles replaces this list on each call.
     */
    private ArrayList<String> profileIds = new ArrayList<>();


    /**
     * Set from the "launch_mode" argument in onCreateView; values outside 0, 2, 3, 4 and 5 fall
     * back to 1.
     */
    private int launchMode = 1;// default

    /**
     * Position of the row whose pause menu is slid open, shared with the adapter's snap listener;
     * -1 means no row has been opened yet.
     */
    private int revealedPosition = -1;

    /**
     * The two-argument getColor with a null theme is used from API 23 (M) on, and the older
     * one-argument form below that.
     */
    private int getColorCompat(int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getResources().getColor(res, null);
        } else {
            return getContext().getResources().getColor(res);
        }
    }

    /**
     * Builds a scale from fromScale to 0.9 on both axes, pivoting on the view's centre and lasting
     * 1500 ms; animateResume starts it at 0.1.
     */
    private Animation createScaleAnimation(float fromScale) {
        Animation scaleAnim = new ScaleAnimation(fromScale, 0.9f, fromScale, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(1500);
        scaleAnim.setInterpolator(InterpolatorFactory.createInterpolator(3));
        return scaleAnim;
    }

    /**
     * Called from a delayed runnable in onResume; it skips showing when everything is already
     * paused.
     */
    private void showCoachMark(View rootView) {
        if (paused) {
            return;
        }
        new PauseCoachMark(getActivity(), R.layout.profile_list_coach_mark).showOn(rootView);
    }

    /**
     * rootView must already be inflated. The click listeners are registered before the mode checks
     * below, because setOnClickListener makes a view clickable and the assign branch then has to
     * turn that off again.
     */
    private void bindViews() {
        rootView.findViewById(R.id.topRightIv).setOnClickListener(this);
        rootView.findViewById(R.id.createKidButton).setOnClickListener(this);
        profileListView = rootView.findViewById(R.id.profile_list_view);
        profileListView.setAdapter(adapter);

        topRightButton = rootView.findViewById(R.id.topRightIv);
        topRightButton.setVisibility(View.VISIBLE);
        ImageView topLeftIcon = rootView.findViewById(R.id.topLeftIv);
        View filterListMsgBanner = rootView.findViewById(R.id.filterListMsgBanner);
        TextView filterListMsg = rootView.findViewById(R.id.filterListMsgBannerTv);

        // In assign mode, save starts disabled and greyed out until a row tap picks a profile; the
        // top-left icon finishes the activity through onClick.
        if (isAssignMode()) {
            topRightButton.setImageResource(R.drawable.icn_save_disabled);
            topRightButton.setClickable(false);
            filterListMsgBanner.setVisibility(View.VISIBLE);
            filterListMsg.setText(R.string.banner_msg_assign_device);
            topLeftIcon.setOnClickListener(this);
            rootView.findViewById(R.id.appbar).setVisibility(View.GONE);
        } else if (isProfileMode()) {
            topLeftIcon.setVisibility(View.GONE);
            topRightButton.setImageResource(R.drawable.icn_close);
            rootView.findViewById(R.id.appbar).setVisibility(View.GONE);
            topLeftIcon.setVisibility(View.GONE);
            if (launchMode != 4) {
                rootView.findViewById(R.id.createChildRl).setVisibility(View.GONE);
            }
            filterListMsgBanner.setBackgroundColor(getColorCompat(R.color.white_color));

            if (launchMode == 3) {
                filterListMsgBanner.setVisibility(View.VISIBLE);
                filterListMsg.setText(R.string.banner_msg_assign_device);
            } else if (launchMode == 5) {
                filterListMsgBanner.setVisibility(View.VISIBLE);
                filterListMsg.setText(R.string.banner_msg_time_control);
            }
            filterListMsg.setTextColor(getColorCompat(R.color.darker_grey));
        }
        pauseButton = rootView.findViewById(R.id.pauseIv);
        resumeView = rootView.findViewById(R.id.resumeView);
        topBanner = rootView.findViewById(R.id.topBannerRl);
        topBannerText = rootView.findViewById(R.id.topBannerTv);
    }

    /**
     * Does nothing until the router reports ready; otherwise the progress dialog stays up until
     * the cache loader calls back.
     */
    private void fetchRouterData() {
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }

        host.showProgressDialog();

        host.loadRouterData(new DataCache.FetchCallback() {
            @Override
            public void onResult(DataCache.Result result) {
                // The callback can arrive after the host activity is gone, so it stops before
                // touching dialogs or views.
                if (host.wasDestroyed()) {
                    return;
                }
                host.hideProgressDialog();
                // A non-null result carries the load error; the list is still refreshed from
                // whatever the cache holds.
                if (result != null) {
                    host.showErrorMessage(result.error, null, getString(R.string.error_information_download), false, true);
                }

                // Joins every cached profile name with a trailing bar for the analytics event, so
                // profiles "Ann" and "Bo" give "Ann|Bo|".
                String profileNames = "";
                DataCache cache = SHGApplication.getRouterSession(routerId);
                if (cache != null) {
                    for (ParentalControl profile : cache.profiles.getProfiles()) {
                        profileNames += (profile.getProfileName() + "|");
                    }
                }
                AnalyticsReporter.trackEvent(getActivity(), "parental_control_show", "Application", "Parental Control",
                        "Parental control - Show", new String[]{null, profileNames}, "Parental control", null, routerId);
                refreshProfiles();
                // With no profiles in a profile or assign flow there is nothing to choose, so the
                // user is sent straight to creating one.
                if (profiles.size() == 0 && (isProfileMode() || isAssignMode())) {
                    openAddKid();
                }
            }
        });
    }

    /**
     * The filtered profile list last built by refreshProfiles; its size decides the empty-list
     * handling in fetchRouterData and onActivityResult.
     */
    private List<ParentalControl> profiles = new ArrayList<>();

    /**
     * Clears the list first, so a missing session or manager leaves it empty without reaching the
     * adapter or banner.
     */
    private void refreshProfiles() {
        profiles.clear();
        DataCache session = SHGApplication.getRouterSession(routerId);
        if (session == null) {
            return;
        }
        profileManager = session.profiles;
        if (profileManager == null) {
            return;
        }

        // In profile mode the rows are limited to the "profile_ids" argument; a missing or empty
        // argument means all cached profiles. For example, ids [p2] with cached p1, p2, p3 shows
        // only p2.
        if (isProfileMode()) {
            profileIds = null;
            if (this.getArguments() != null) {
                ArrayList<String> ids = getArguments().getStringArrayList("profile_ids");
                if (ids != null) {
                    profileIds = new ArrayList<>(ids);
                }
            }

            if (profileIds == null) {
                profileIds = new ArrayList<>();
            }

            if (profileIds.size() == 0) {
                for (ParentalControl parentalControl : SHGApplication.getRouterSession(routerId).profiles.getProfiles()) {
                    profileIds.add(parentalControl.getId());
                }
            }

            for (ParentalControl profile : profileManager.getProfiles()) {
                if (profileIds.contains(profile.getId())) {
                    profiles.add(profile);
                }
            }
        } else {
            // Every mode other than the profile modes, including assign mode, lists all profiles
            // unfiltered.
            profiles.addAll(profileManager.getProfiles());
        }

        // Read before updateTopBanner, which uses it to show the banner and start the pulse.
        paused = SHGApplication.getRouterSession(routerId).profiles.isAllPaused();
        updateTopBanner();
        adapter.setProfiles(profiles);
    }

    /**
     * CLEAR_TOP is added so an existing AddKidActivity instance on the back stack is reused
     * instead of stacked again; the result comes back under REQUEST_CREATE_KID.
     */
    private void openAddKid() {
        Intent intent = new Intent(getContext(), AddKidActivity.class);
        intent.putExtra("routerId", this.routerId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CREATE_KID);
    }

    private boolean isAssignMode() {
        return launchMode == 2;
    }

    /**
     * Sends the inverse of the manager's current isAllPaused state for every profile, so one
     * method serves both pause and resume.
     */
    private void togglePauseAll() {
        ((BaseActivity) getActivity()).showProgressDialog();
        ParentalControlManager profileManager = SHGApplication.getRouterSession(routerId).profiles;
        profileManager.pauseAllProfiles(!profileManager.isAllPaused(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                // The fragment may have lost its activity before the request returns; nothing
                // UI-related is done then.
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressDialog();
                refreshProfiles();
                // After a successful change the list is rebuilt, two local broadcasts tell other
                // screens that notifications and device info changed, and the stored pause-message
                // flag is reset to "false".
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                SecureStore.getInstance(getContext()).putEncrypted("IS_NETWORK_PAUSE_MSG_IGNORED", "false");
            }

            @Override
            public void onFailure(SdkException error) {
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).showErrorMessage(error, null, getString(R.string.msg_fail), false, false, null, null);
            }
        });
    }

    /**
     * Attached lazily from updateTopBanner. Pausing asks for confirmation with plural strings
     * sized by the profile count; resuming runs at once. With no profiles the tap does nothing.
     */
    private void setupPauseButton() {
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SHGApplication.getRouterSession(routerId).profiles.getProfiles().isEmpty()) {
                    return;
                }
                if (!paused) {
                    int deviceCount = SHGApplication.getRouterSession(routerId).profiles.getProfiles().size();
                    String title = getResources().getQuantityString(R.plurals.pause_internet_dialog_title, deviceCount);
                    String text = getResources().getQuantityString(R.plurals.pause_internet_dialog_text, deviceCount);
                    ((BaseActivity) getActivity()).showAlertDialog(title, text, getString(R.string.cancel), getString(R.string.pause), false, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //cancel
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //pause
                                    togglePauseAll();
                                }
                            }
                    );
                } else {
                    //resume
                    togglePauseAll();
                }
            }


        });
    }

    /**
     * Only the default list mode has the pause button and banner; the hasOnClickListeners check
     * keeps the listener from being set again on every refresh.
     */
    private void updateTopBanner() {
        if (launchMode != 1) {
            return;
        }

        if (!pauseButton.hasOnClickListeners()) //add the click listener to the button
        {
            setupPauseButton();
        }
        if (paused) {
            animateResume();
        }
        if (topBanner != null) {
            // The plural banner text is chosen by the total number of cached profiles, and the
            // banner is shown only while all are paused.
            String bannerText = getResources().getQuantityString(R.plurals.all_profiles_paused, SHGApplication.getRouterSession(routerId).profiles.getProfiles().size());
            topBannerText.setText(bannerText);

            topBanner.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * While paused, runs the scale pulse on the resume view and restarts it from the listener.
     * Once paused is false, the next call clears the animation and the loop ends.
     */
    private void animateResume() {
        if (!paused) {
            resumeView.clearAnimation();
            return;
        }

        Animation anim = createScaleAnimation(0.1f);
        anim.setInterpolator(InterpolatorFactory.createInterpolator(3));
        resumeView.startAnimation(anim);

        anim.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationState(int animsEnded, Object animation) {
                // Restarts only for the state value 2 reported by AnimationListenerAdapter; the
                // restart checks paused again before scaling.
                if (animsEnded == 2) {
                    animateResume();
                }
            }
        });
    }

    /**
     * Sends a one-element device list for selectedProfile. On success the host finishes and the
     * score tracker rechecks; on failure the error names the chosen profile.
     */
    public void assignDeviceToProfile() {
        host.showProgressDialog();
        ArrayList<Device> deviceList = new ArrayList<>();
        deviceList.add(this.assignedDevice);
        SHGApplication.getRouterSession(routerId).profiles.setDevicesForProfile(deviceList, this.selectedProfile, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (host.wasDestroyed()) {
                    return;
                }
                host.hideProgressDialog();
                host.finish();
                ScoreTracker.getInstance().checkScoreChange();
            }

            @Override
            public void onFailure(SdkException error) {
                if (host.wasDestroyed()) {
                    return;
                }
                host.showErrorMessage(error, null, getString(R.string.profile_assign_fail, selectedProfile.getProfileName()), false, false);
            }
        });
    }

    /**
     * Gives a tapped row visual feedback: on API 21+ with a ripple background, the pressed state
     * is set and cleared after 200 ms. After 310 ms the adapter is notified so the rows redraw.
     */
    protected void flashRipple(View view) {
        final Drawable drawable = view.getBackground();
        Handler handler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof RippleDrawable) {
            final RippleDrawable rippleDrawable = (RippleDrawable) drawable;
            rippleDrawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rippleDrawable.setState(new int[]{});
                }
            }, 200);
        }

        //post a delayed handler to clear the highlight from the item
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 310);
    }

    /**
     * Modes 0, 3, 4 and 5 all use the filtered profile list; assign mode 2 and default mode 1 are
     * excluded.
     */
    public boolean isProfileMode() {
        return launchMode == 3
                || launchMode == 0
                || launchMode == 5
                || launchMode == 4;
    }

    public void goBack(View view) {
        host.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A created child refreshes the list. A cancel with still no profiles in a profile or
        // assign flow finishes the activity. Otherwise, in a non-default mode inside MainActivity,
        // it goes back.
        if (requestCode == REQUEST_CREATE_KID) {
            if (resultCode == Activity.RESULT_OK) {
                refreshProfiles();
            } else if (profiles.size() == 0 && (isProfileMode() || isAssignMode())) {
                this.getActivity().finish();
            } else if (getActivity() instanceof MainActivity && launchMode != 1) {
                ((MainActivity) getActivity()).onBackKeyPressed(null);
            }
        } else if (requestCode == REQUEST_COPPA_CONSENT && resultCode == Activity.RESULT_OK) {
            this.assignDeviceToProfile();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.topRightIv:
                // Profiles aged 13 or over are assigned at once; younger ones first go through
                // CoppaPrivacyActivity, and onActivityResult finishes the assignment.
                if (isAssignMode()) {
                    if (this.selectedProfile.getAge() >= 13) {
                        assignDeviceToProfile();
                    } else {
                        startActivityForResult(
                                new Intent(getContext(), CoppaPrivacyActivity.class)
                                        .putExtra("routerId", routerId)
                                        .putExtra("profileId", selectedProfile.getId()),
                                REQUEST_COPPA_CONSENT
                        );
                    }
                } else if (!isProfileMode()) {
                    ((MainActivity) getActivity()).toggleMenu();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.createKidButton:
                openAddKid();
                break;
            case R.id.topLeftIv:
                getActivity().finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The router id comes from the host BaseActivity and must be set before any session
        // lookups below.
        routerId = ((BaseActivity) getActivity()).routerId;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so a bundle without "launch_mode" opens in
            // profile mode 0; unrecognised values are reset to 1.
            launchMode = bundle.getInt("launch_mode");
            if (isAssignMode()) {
                String assignedDeviceId = bundle.getString("device_id");
                // The device is resolved from the session cache now, which requires the session
                // for routerId to exist in assign mode.
                assignedDevice = SHGApplication.getRouterSession(routerId).devices.findById(assignedDeviceId);
            } else if (!isProfileMode()) {
                launchMode = 1;
            }
        }

        host = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.profile_list_layout, container, false);

        bindViews();

        fetchRouterData();
        AnalyticsReporter.trackScreen("Parental control", null, null, null, routerId);

        return rootView;
    }

    /**
     * A fragment shown again after being hidden reloads its rows from the cache, since pauses or
     * edits may have happened meanwhile.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshProfiles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips all work until the router is ready; fetchRouterData then drives the first refresh.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        if (adapter != null) {
            refreshProfiles();
        }
        // The coach mark is offered only in default mode and only until the preference records it
        // as shown; the 500 ms delay lets the layout settle first.
        if (!AppPrefs.isPauseCoachShown(getActivity())) {
            if (launchMode == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCoachMark(rootView);
                    }
                }, 500);
            }
        }
    }

    /**
     * Flattens profiles into a single row list where header entries have no profile;
     * getItemViewType uses that to pick one of two layouts.
     */
    public class ProfileListAdapter extends BaseAdapter {
        /**
         * Rows in display order, rebuilt by setProfiles: active profiles, then one "paused"
         * header, then paused profiles.
         */
        final ArrayList<ListItem> items = new ArrayList<>();

        public class ListItem {
            final String title;
            final ParentalControl profile;
            final boolean isHeader;
            /**
             * Copy of the profile's paused state when the row was built; the row's pause toggle
             * sends its inverse.
             */
            boolean paused;

            public ListItem(String title, ParentalControl profile, boolean isHeader, boolean paused) {
                this.title = title;
                this.profile = profile;
                this.isHeader = isHeader;
                this.paused = paused;
            }
        }

        /**
         * Allows only one open pause menu: when a different row snaps open, the previous one is
         * scrolled shut and its position replaced.
         */
        public MHorizontalScrollView.SnapListener scrollListener = new MHorizontalScrollView.SnapListener() {
            @Override
            public void onSnapped(int position) {
                // Close the previously revealed row when another row snaps open
                if (revealedPosition != position) {
                    scrollRowTo(revealedPosition);
                    revealedPosition = position;
                }
            }
        };

        private boolean isFragmentGone() {
            // The fragment can be detached or have no activity and its views may not be used then
            return !isAdded() || isDetached() || getActivity() == null;
        }

        /**
         * Builds the slide-out pause menu for a profile row once its views have been laid out.
         */
        private void bindPauseMenu(final View row, final int pos) {
            // This runs from a delayed callback, so the fragment may have been detached, or the list
            // rebuilt without a profile at this position, by then.
            if (isFragmentGone() || pos >= items.size() || items.get(pos).profile == null) {
                return;
            }
            row.findViewById(R.id.revealBehindViewContainer).setVisibility(View.INVISIBLE);
            final MHorizontalScrollView scrollView = row.findViewById(R.id.scrollView);
            final View pauseButtonMenu = row.findViewById(R.id.pause_profile_menu);
            View menuSubViewPause = row.findViewById(R.id.transparentViewForPauseMenu);
            final TextView pauseTextView = row.findViewById(R.id.tvPause);
            final boolean isProfilePaused = items.get(pos).profile.isNetworkPaused();

            final View spaceView = row.findViewById(R.id.revealBehindViewContainer);
            // Sizes the space behind the row to the scroll view's current height, which is why
            // this runs after a post delay rather than straight from getView.
            spaceView.getLayoutParams().height = scrollView.getHeight();

            // The label shows the action the tap will perform, "unpause" for a paused profile and
            // "pause" otherwise.
            pauseTextView.setText(getString(isProfilePaused ? R.string.unpause : R.string.pause));

            // Tapping the revealed menu toggles this profile's pause state

            setPauseClickListener(menuSubViewPause, pos);
            // The transparent touch area is set to the pause menu's natural width, measured
            // unconstrained, so the revealed region and its click target match.
            pauseButtonMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = pauseButtonMenu.getMeasuredWidth();
            menuSubViewPause.getLayoutParams().width = width;

            int sideSpace = width;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuSubViewPause.getLayoutParams();
            params.width = width;
            menuSubViewPause.setLayoutParams(params);
            menuSubViewPause.setFocusableInTouchMode(false);

            // Outside default mode rows cannot be swiped; in default mode the scroll view is set
            // up with the snap listener, the row position and the menu width.
            if (launchMode != 1) {
                scrollView.touchLocked = true;
            } else {
                //Profile List Scroll Listener
                scrollView.configure(scrollListener, pos, 0, sideSpace, 0);
            }

            // Each rebind resets the row to closed: offset 0 in left-to-right, or the menu width
            // in right-to-left, where the content starts at the far end. The space view is made
            // visible 50 ms later, after the reset scroll has been applied.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils2.isRtl()) {
                        scrollView.scrollTo(sideSpace, 0);
                    } else {
                        scrollView.scrollTo(0, 0);
                    }
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spaceView.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            });
        }

        private void bindHeader(View row, ListItem item) {
            TextView title = row.findViewById(R.id.device_list_header);
            title.setText(item.title);
            title.setBackgroundResource(R.color.clr_device_list_header);
        }


        /**
         * The content container is forced to screen width so the horizontal scroll view holds more
         * than fits and the pause menu sits off-screen until swiped.
         */
        private void bindProfileRow(final View row, ListItem item, final int pos) {
            final ParentalControl profile = item.profile;
            TextView name = row.findViewById(R.id.profile_name);
            name.setText(profile.getProfileName());

            View containerView = row.findViewById(R.id.device_list_device_container);
            containerView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
            // The pause menu is bound 10 ms later, after the row has been laid out and has a
            // height.
            row.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindPauseMenu(row, pos);
                }
            }, 10);

            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DeviceUtils2.isRouterReady(routerId)) {
                        return;
                    }
                    // The item is fetched again at click time, since the row may have been
                    // rebuilt; a null item or a header is ignored after the ripple.
                    ListItem listItem = (ListItem) adapter.getItem(pos);
                    flashRipple(view.findViewById(R.id.device_list_device_container));
                    if (listItem == null || listItem.profile == null) {
                        return;
                    }
                    // Default mode and every profile mode except 3 open profile details; mode 3
                    // opens device assignment for the profile. Only assign mode reaches the last
                    // branch, which records the selection and enables save.
                    if (isProfileMode() && launchMode != 3
                            || launchMode == 1) {
                        ProfileDetailActivity.start(getContext(), listItem.profile.getId(), routerId);
                    } else if (launchMode == 3) {
                        DeviceAssignmentActivity.start(getActivity(), profile.getId(), routerId);
                    } else {
                        if (!topRightButton.isClickable()) {
                            topRightButton.setImageResource(R.drawable.icn_save);
                            topRightButton.setClickable(true);
                        }
                        selectedProfile = profile;
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // Selection ticks only appear outside default mode. A row is ticked if it is the
            // chosen profile, or, before any choice, the profile already holding assignedDevice.
            if (launchMode != 1) {
                ((ImageView) row.findViewById(R.id.selectedProfileIcn)).setImageResource(R.drawable.check_blue);
                final ParentalControl profileToSelect;
                if (assignedDevice != null) {
                    profileToSelect = SHGApplication.getRouterSession(routerId).profiles.getProfileForDevice(assignedDevice);
                } else {
                    profileToSelect = null;
                }
                if ((selectedProfile == null && assignedDevice != null && profileToSelect != null && profile.getId().equals(profileToSelect.getId()))
                        || (selectedProfile != null && profile.getId().equals(selectedProfile.getId()))) {
                    row.findViewById(R.id.selectedProfileIcn).setVisibility(View.VISIBLE);

                } else {
                    row.findViewById(R.id.selectedProfileIcn).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Pauses or resumes a single profile, the inverse of the row's stored flag. On success it
         * does the same refresh, broadcasts and flag reset as togglePauseAll.
         */
        private void setPauseClickListener(final View toggleButton, final int pos) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean pause = !items.get(pos).paused;
                    ((BaseActivity) getActivity()).showProgressDialog();
                    SHGApplication.getRouterSession(routerId).profiles.pauseProfile(items.get(pos).profile, pause, new ApiRequest.ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            refreshProfiles();
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                            SecureStore.getInstance(getContext()).putEncrypted("IS_NETWORK_PAUSE_MSG_IGNORED", "false");

                        }

                        @Override
                        public void onFailure(SdkException error) {
                            if (getActivity() == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
                        }
                    });
                }
            });
        }

        /**
         * Converts an adapter position to a visible child index. For example, position 5 with
         * first visible 3 and no headers gives child 2. Positions off screen or before the first
         * visible row find no child and are left alone.
         */
        public void scrollRowTo(int position) {
            int touchedViewPos = position - (profileListView.getFirstVisiblePosition() - profileListView.getHeaderViewsCount());
            if (touchedViewPos >= profileListView.getChildCount()) {
                return;
            }
            View view = profileListView.getChildAt(touchedViewPos);

            if (view != null) {
                final View pauseMenu = view.findViewById(R.id.pause_profile_menu);
                HorizontalScrollView horizontalScrollView = view.findViewById(R.id.scrollView);
                if (horizontalScrollView == null) {
                    return;
                }
                // Closing mirrors bindPauseMenu's reset: scroll to the menu width in right-to-left
                // layouts and to 0 otherwise.
                if (DeviceUtils2.isRtl()) {
                    horizontalScrollView.smoothScrollTo(pauseMenu.getWidth(), 0);
                } else {
                    horizontalScrollView.smoothScrollTo(0, 0);
                }
            }
        }

        /**
         * Ignored while the fragment is not added, since the paused header needs resources. For
         * example, profiles A paused, B active and C paused give rows B, header, A, C.
         */
        public void setProfiles(List<ParentalControl> profiles) {
            if (!isAdded()) {
                return;
            }
            items.clear();

            List<ListItem> nonPausedProfiles = new ArrayList<>();
            List<ListItem> pausedProfiles = new ArrayList<>();

            for (ParentalControl parentalControl : profiles) {
                ProfileListAdapter.ListItem listItem;
                if (parentalControl.isNetworkPaused()) {
                    listItem = new ProfileListAdapter.ListItem(null, parentalControl, false, true);
                    pausedProfiles.add(listItem);
                } else {
                    listItem = new ProfileListAdapter.ListItem(null, parentalControl, false, false);
                    nonPausedProfiles.add(listItem);
                }
            }

            items.addAll(nonPausedProfiles);
            if (pausedProfiles.size() > 0) {
                ProfileListAdapter.ListItem pausedItem = new ProfileListAdapter.ListItem(getResources().getString(R.string.paused), null, true, true);
                items.add(pausedItem);
                items.addAll(pausedProfiles);
            }

            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null past the end instead of throwing; the row click handler checks for that.
         */
        @Override
        public Object getItem(int position) {
            if (position < items.size()) {
                return items.get(position);
            }

            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Headers (type 0) and profile rows (type 1) use separate layouts. With
                // getViewTypeCount returning 2, the list view recycles each type only into its own
                // layout.
                int layout = getItemViewType(position) == 0 ? R.layout.layout_device_list_row_header : R.layout.layout_profile_list_row;
                convertView = inflater.inflate(layout, parent, false);
            }
            int drawRes = android.R.color.white;
            // Only profile rows have the container; it gets a ripple background on API 21+ and
            // plain white below, and headers are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && convertView.findViewById(R.id.device_list_device_container) != null) {
                convertView.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple));
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && convertView.findViewById(R.id.device_list_device_container) != null) {
                convertView.findViewById(R.id.device_list_device_container).setBackground(ContextCompat.getDrawable(getActivity(), drawRes));
            }


            ListItem item = items.get(position);

            if (getItemViewType(position) == 0) {
                bindHeader(convertView, item);
            } else {
                bindProfileRow(convertView, item, position);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            // A null profile marks the paused header built in setProfiles.
            return item.profile == null ? 0 : 1;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }
}
