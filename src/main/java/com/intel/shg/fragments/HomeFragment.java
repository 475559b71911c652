/*
 * Drives the home screen: a security score gauge, a notification card with up to two action
 * buttons, an unseen-notification badge and a home/away icon. refreshScore loads scores through
 * the ScoreTracker singleton, then animates the gauge or shows a failure state.
 * updateNotificationCard picks one card by priority: nothing while offline, then the
 * paused-network prompt, then the tour prompt, then the first stored notification, then score
 * text. A NotificationReceiver registered in onCreateView listens for local broadcasts of
 * notification and score changes and re-runs these updates. The offline flag is shared by
 * showOffline, resetOfflineState, clearProgress, updateScoreText and refreshIfOnline, and
 * initRouter must run before the receiver or markNotificationsSeen do any work.
 */
package com.intel.shg.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.SecurityScoreActivity;
import com.intel.shg.activities.TourSplashActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.NotificationStore;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.prefs.SecureStore;
import com.intel.shg.views.Gauges;
import com.intel.shg.views.HomeAwayPopupDialog;
import com.intel.shg.views.HomeScreenCoachMark;
import com.intel.shg.views.InterpolatorFactory;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    private TextView notificationText, devicesText;
    private Button negativeButton, positiveButton;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private View notificationTextLayout;
    private Gauges gauge;
    private ScoreTracker scoreTracker;

    private TextView viewDetails;
    private ImageView shadow;

    /**
     * Assigned at the end of onCreateView so that updateHomeAutomationIcon and maybeShowTip can
     * find views later.
     */
    View rootView;
    private TextView notificationMessage;
    private TextView notificationCount;
    /**
     * Stays null until initRouter runs; the receiver and markNotificationsSeen treat null as "not
     * initialised yet" and do nothing.
     */
    private List<Notification2> unseenNotifications;
    private View burgerIcon;
    private HomeScreenCoachMark tipDialog;

    private RouterConfig device;
    /**
     * Score last drawn on the gauge, starting at 0. refreshScore animates the gauge again only
     * when a loaded score differs from it or the gauge is hidden.
     */
    private int lastScore;
    private String routerId;
    /**
     * Set only by showOffline and cleared only by resetOfflineState. While true, the score text
     * shows the offline message, clearProgress does nothing and refreshIfOnline skips loading.
     */
    private boolean offline = false;
    private ImageView progressAnim;
    private ImageView noWifiIcon;
    private TextView gaugeInfo;
    private NotificationReceiver receiver;

    /**
     * Scales from factor down to normal size around the view's centre over 300 ms. With 1.5 the
     * view jumps to 150% and settles back to 100%.
     */
    private Animation createScaleAnimation(float factor) {
        Animation animation = new ScaleAnimation(factor, 1, factor, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setInterpolator(InterpolatorFactory.createInterpolator(8));
        return animation;
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Always hides both buttons first. The offline state takes precedence over any score, and -2
     * means the score failed to load. Otherwise the thresholds are inclusive upper bounds: with
     * low 40 and medium 70, a score of 40 reads low, 55 medium and 71 high. The three score
     * branches change only the text, so callers make the card visible themselves.
     */
    private void updateScoreText(final int score) {
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        if (offline) {
            notificationTextLayout.setVisibility(View.VISIBLE);
            notificationMessage.setVisibility(View.VISIBLE);
            notificationMessage.setText(getString(R.string.offline_msg));
        }else if (score == -2) {
            notificationTextLayout.setVisibility(View.VISIBLE);
            notificationMessage.setVisibility(View.VISIBLE);
            notificationMessage.setText(getString(R.string.failed_to_load_score));
        }
        else if (score <= scoreTracker.getScores().getLowCount()) {
            notificationMessage.setText(getString(R.string.security_score_low));
        } else if (score <= scoreTracker.getScores().getMediumCount()
                && score > ScoreTracker.getInstance().getScores().getLowCount()) {
            notificationMessage.setText(getString(R.string.security_score_medium));
        } else {
            notificationMessage.setText(getText(R.string.security_score_high));
        }
    }


    /**
     * Only 0 (fade in) and 1 (fade out) are handled; every caller here passes one of these.
     */
    private void animateNotification(int transiton, final boolean toUpdateCard) {
        Animator anim = null;
        switch (transiton) {
            case 0: // fade on
                anim = ObjectAnimator.ofFloat(notificationTextLayout, "alpha", 0f, 1f);
                break;
            case 1: // fade off
                anim = ObjectAnimator.ofFloat(notificationTextLayout, "alpha", 1f, 0f);
                break;
        }
        final Animator current = anim;
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are dropped once the fade finishes. With toUpdateCard true the card is
                // rebuilt after the fade-out, so the next card by priority appears only after the
                // old one is hidden.
                current.removeAllListeners();
                if (toUpdateCard) {
                    updateNotificationCard();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Make the view scale up/down.
     *
     * @param view View to pulse
     */
    private void pulse(View view) {
        view.startAnimation(createScaleAnimation(1.5f));
    }

    /**
     * Each branch that falls through to the end fades the card in; the early returns leave it as
     * it is.
     */
    private void updateNotificationCard() {
        if (isFragmentGone()) return;
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        // True only when the session has a profile set and every profile in it is paused.
        boolean routerPaused = SHGApplication.getRouterSession(routerId).profiles != null && SHGApplication.getRouterSession(routerId).profiles.isAllPaused();
        if (offline) {
            return;
        } else if(routerPaused && "false".equalsIgnoreCase(SecureStore.getInstance(getContext()).getDecrypted("IS_NETWORK_PAUSE_MSG_IGNORED", "false"))){
            showPausedNetworkMessage();
            return;
        }else if (AppPrefs.isShowTour(getActivity())) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPrefs.setShowTour(getActivity(), false);
                    animateNotification(1, true);
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TourSplashActivity.class);
                    intent.putExtra("routerId",routerId);
                    startActivity(intent);
                    AnalyticsReporter.trackEvent(getContext(), "tour_start",
                            "Application", "Onboarding",
                            "Tour - Start", new String[]{"Tour - Start"},
                            "Tour", "Tour not completed",routerId);

                    AppPrefs.setShowTour(getActivity(), false);
                    animateNotification(1, true);
                }
            });

            notificationTextLayout.setVisibility(View.VISIBLE);
            notificationMessage.setText(getString(R.string.learnProduct));
            positiveButton.setText(R.string.showMe);
            negativeButton.setText(R.string.notNow);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            // Only the first stored notification is shown. The layout stays invisible while its
            // buttons are set up and becomes visible just before the fade-in.
            if (NotificationStore.getInstance().getNotifications().size() > 0) {
                notificationTextLayout.setVisibility(View.INVISIBLE);
                final Notification2 notification = NotificationStore.getInstance().getNotifications().get(0);
                negativeButton.setVisibility(View.VISIBLE);
                // Falls back to the "okay" label when there is no negative action or it has no
                // title.
                negativeButton.setText(notification.getNegativeAction() != null && notification.getNegativeAction().getTitle() != null
                        ? notification.getNegativeAction().getTitle() : getString(R.string.okay));
                negativeButton.setEnabled(true);
                if (notification.getPositiveAction() != null) {
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(notification.getPositiveAction().getTitle());
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setVisibility(View.GONE);
                }

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card fades out without a rebuild. The broadcast sent below reaches
                        // this fragment's receiver, which recounts the badge and rebuilds the
                        // card. The notification is dismissed only when it has a negative action.
                        animateNotification(1, false);
                        if (notification.getNegativeAction() != null) {
                            notification.getNegativeAction().execute(null);
                            NotificationStore.getInstance().dismiss(notification, null);

                        }
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                        // Also cancels the system notification whose id is the hash code of this
                        // notification's id.
                        DeviceUtils2.cancelNotification(getContext(), notification.getId().hashCode());
                    }
                });

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled to block a second tap while the action runs; building the next
                        // card enables it again.
                        positiveButton.setEnabled(false);
                        animateNotification(1, false);
                        if (notification.getPositiveAction() != null) {
                            notification.getPositiveAction().execute(new NotificationAction.ActionCallback() {
                                @Override
                                public void onResult(boolean z, NotificationAction.TargetType targetType, NotificationAction.ActionType actionType, ArrayList<String> arrayList) {
                                    // Only a DEVICE_STORE target with an EDIT action opens the
                                    // device screen; other results are ignored.
                                    if (targetType == NotificationAction.TargetType.DEVICE_STORE &&
                                            (actionType == NotificationAction.ActionType.EDIT)) {
                                        DeviceUtils2.openDeviceScreen(getActivity(), targetType, actionType, arrayList, notification.getRouterId());

                                    }
                                }

                                @Override
                                public void onError(SdkException e) {
                                    if (isFragmentGone()) return;
                                    ((BaseActivity) getActivity()).showErrorMessage(e, null, getString(R.string.msg_fail), false,false,null, null);
                                }
                            });
                            // Dismissal and the change broadcast happen straight away and do not
                            // wait for the action's result.
                            NotificationStore.getInstance().dismiss(notification, null);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));

                        }
                        DeviceUtils2.cancelNotification(getContext(), notification.getId().hashCode());
                    }
                });

                notificationMessage.setText(notification.getMessage());
                notificationTextLayout.setVisibility(View.VISIBLE);
            } else {
                notificationCount.setVisibility(View.INVISIBLE);
                int score = scoreTracker.getScores().getScore();
                // A failed score (any negative value) hides the card here instead of showing the
                // failure text.
                if (score < 0) {
                    // No fade-in happens here, so a card that was already faded stays hidden.
                    notificationTextLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                notificationTextLayout.setVisibility(View.VISIBLE);
                updateScoreText(score);
            }
        }
        // Fades the card in after any branch that did not return early.
        animateNotification(0, false);
    }

    /**
     * Ignore stores the flag as "true" so the prompt is not shown again. Unpause calls
     * pauseAllProfiles(false) and, on success, stores "false" so a later pause prompts again.
     */
    private void showPausedNetworkMessage() {
        // Ignore fades out with a rebuild, so the next card by priority replaces this prompt.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateNotification(1, true);
                SecureStore.getInstance(getContext()).putEncrypted("IS_NETWORK_PAUSE_MSG_IGNORED","true");
            }
        });
        // Enabled again because the notification branch disables this button when it is tapped.
        positiveButton.setEnabled(true);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                    // profiles is non-null here because this prompt is only shown when
                    // routerPaused, which requires non-null profiles.
                    SHGApplication.getRouterSession(routerId).profiles.pauseAllProfiles(false, new ApiRequest.ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (isFragmentGone()) return;
                            ((BaseActivity) getActivity()).hideProgressDialog();
                            // Stored before rebuilding, so the rebuild below no longer finds the
                            // flag "true"; with all profiles unpaused, routerPaused is false
                            // anyway.
                            SecureStore.getInstance(getContext()).putEncrypted("IS_NETWORK_PAUSE_MSG_IGNORED","false");
                            animateNotification(1, false);
                            updateNotificationCard();
                            // Tells other listeners that device state changed after the unpause.
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                        }

                        @Override
                        public void onFailure(SdkException e) {
                            if (isFragmentGone()) return;
                            ((BaseActivity) getActivity()).showErrorMessage(e, null, getString(R.string.msg_fail), false,false,null, null);
                        }
                    });
                }
            });

        notificationTextLayout.setVisibility(View.VISIBLE);
        notificationMessage.setText(getString(R.string.pauseNetworkMsgOnHomeScreen));
        positiveButton.setText(R.string.unpause);
        negativeButton.setText(R.string.ignore);
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);

        // This path returns before the fade at the end of updateNotificationCard, so it fades in
        // itself.
        animateNotification(0, false);

    }

    /**
     * On success the card is rebuilt and the progress dialog hidden. Only when the score changed
     * or the gauge is hidden is the gauge redrawn. Example: with lastScore 72, a new score of 72
     * and the gauge visible, nothing is animated again.
     */
    private void refreshScore() {
        scoreTracker.load(routerId, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) return;
                updateNotificationCard();
                ((MainActivity) getActivity()).hideProgressDialog();
                if (lastScore != scoreTracker.getScores().getScore()
                        || gauge.getVisibility() != View.VISIBLE) {
                    if (isFragmentGone()) return;
                    clearProgress();
                    resetOfflineState();
                    // A negative score shows the failure icon and text and leaves the gauge
                    // hidden. lastScore is not updated here, and because the gauge stays hidden
                    // the next load enters this block again.
                    if (scoreTracker.getScores().getScore() < 0) {
                        progressAnim.setVisibility(View.VISIBLE);
                        noWifiIcon.setVisibility(View.VISIBLE);
                        noWifiIcon.setImageResource(R.drawable.trbl_find);
                        updateScoreText(-2);
                        return;
                    }
                    gauge.setVisibility(View.VISIBLE);
                    Animation gaugeAnim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.gauge_anim_set);
                    // The listener receives the score, both thresholds and the maximum score, so
                    // the gauge indicator can be placed on its scale.
                    gaugeAnim.setAnimationListener(gauge.new IndicatorAnimationListener(getActivity(), viewDetails, shadow,
                            scoreTracker.getScores().getScore(), scoreTracker.getScores().getLowCount(), scoreTracker.getScores().getMediumCount(),
                            scoreTracker.getScores().getMaxScore()));
                    gauge.startAnimation(gaugeAnim);
                    updateNotificationCard();
                    maybeShowTip();
                    // Recorded only after a successful draw, so the next load with the same score
                    // and a visible gauge skips the redraw.
                    lastScore = scoreTracker.getScores().getScore();
                }
            }

            @Override
            public void onFailure(SdkException e) {
                if (isFragmentGone()) return;
                // Repeats the guard on the line above.
                if (isFragmentGone()) return;
                ((MainActivity) getActivity()).hideProgressDialog();
                clearProgress();
                // On failure the cached score from the tracker is shown instead.
                lastScore = scoreTracker.getScores().getScore();
                // A negative cached score shows the failure state. While offline, or with a usable
                // cached score, the gauge is drawn from cached values.
                if (!offline && scoreTracker.getScores().getScore() < 0) {
                    progressAnim.setImageResource(R.drawable.spin_full);
                    progressAnim.setVisibility(View.VISIBLE);
                    noWifiIcon.setImageResource(R.drawable.trbl_find);
                    noWifiIcon.setVisibility(View.VISIBLE);
                    updateScoreText(-2);
                } else {
                    gauge.setVisibility(View.VISIBLE);
                    Animation gaugeAnim2 = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.gauge_anim_set);
                    gaugeAnim2.setAnimationListener(gauge.new IndicatorAnimationListener(getActivity(), viewDetails, shadow,
                            scoreTracker.getScores().getScore(), scoreTracker.getScores().getLowCount(), scoreTracker.getScores().getMediumCount(),
                            scoreTracker.getScores().getMaxScore()));
                    gauge.startAnimation(gaugeAnim2);

                    updateNotificationCard();
                }
            }
        });
    }

    /**
     * Opens the security score screen, with a shared gauge transition where supported.
     */
    private void openSecurityScore() {
        Intent intent = new Intent(getActivity(), SecurityScoreActivity.class);
        intent.putExtra("routerId", routerId);
        // On API 21 and later the gauge is shared under the transition name "gauge" and an extra
        // flag is set; older versions start the screen without either.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                    gauge, "gauge");
            intent.putExtra("gauge_animation_required", true);
            getActivity().startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
        AnalyticsReporter.trackScreen("Security tips", null, null, null,routerId);
    }

    /**
     * Rebuilds the unseen list from the store each time. The badge caps at "9+": 12 unseen reads
     * "9+", 3 reads "3", and 0 hides it. Needs initRouter to have created the list.
     */
    private void updateUnseenCount() {
        unseenNotifications.clear();
        for (Notification2 notification : NotificationStore.getInstance().getNotifications()) {
            if (Notification2.NotificationStatus.UNSEEN == notification.getStatus()) {
                unseenNotifications.add(notification);
            }
        }
        int size = unseenNotifications.size();
        notificationCount.setText(String.valueOf(size > 9 ? "9+" : size));
        notificationCount.setVisibility(unseenNotifications.size() == 0 ? View.INVISIBLE : View.VISIBLE);

    }

    private void loadRouter() {
        routerId = ((BaseActivity) getActivity()).getRouterId();
        device = RouterManager.getInstance().getRouterById(routerId);
    }

    /**
     * The badge follows the requested visibility only when there are unseen notifications;
     * otherwise it stays invisible.
     */
    public void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        notificationText.setVisibility(visibility);
        devicesText.setVisibility(visibility);
        arrowDown.setVisibility(visibility);
        arrowUp.setVisibility(visibility);
        burgerIcon.setVisibility(visibility);
        if (unseenNotifications != null && unseenNotifications.size() != 0) {
            notificationCount.setVisibility(visibility);
        } else {
            notificationCount.setVisibility(View.INVISIBLE);
        }
    }

    public void resetOfflineState() {
        offline = false;
        noWifiIcon.setVisibility(View.GONE);
        progressAnim.setVisibility(View.GONE);
        // Resets the icon image so the next showOffline starts from the disconnected image.
        noWifiIcon.setImageResource(R.drawable.wifi_discn);
    }

    /**
     * Updates the home automation icon, optionally pulsing it.
     */
    public void updateHomeAutomationIcon(boolean performPulse) {
        // Needs rootView, so it only works after onCreateView. The router is reloaded to read its
        // current home/away state.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        loadRouter();
        ImageView indicator = rootView.findViewById(R.id.haIconIv);
        indicator.setVisibility(View.VISIBLE);
        boolean active = RouterManager.getInstance().getRouterById(routerId).getHomeAwayController().isActive();
        indicator.setImageResource(active ? R.drawable.icn_ha_active
                : R.drawable.icn_ha_disabled);
        if (performPulse) {
            pulse(indicator);
        }
    }

    public void showOffline() {
        // Set first so that updateScoreText picks the offline message (the -1 is never checked)
        // and clearProgress leaves the spinner alone.
        offline = true;
        updateScoreText(-1);
        progressAnim.setImageResource(R.drawable.spin_full);
        progressAnim.setVisibility(View.VISIBLE);
        noWifiIcon.setImageResource(R.drawable.wifi_discn);
        gaugeInfo.setVisibility(View.GONE);
        noWifiIcon.setVisibility(View.VISIBLE);
        gauge.setVisibility(View.GONE);
        viewDetails.setVisibility(View.INVISIBLE);
        shadow.setVisibility(View.GONE);
    }

    public void refreshIfOnline() {
        if (getActivity() == null) return;
        if (!offline) {
            refreshScore();
        }
    }

    /**
     * Creates the unseen list that the receiver and markNotificationsSeen check for null, then
     * fills the badge.
     */
    public void initRouter() {
        routerId = ((BaseActivity) getActivity()).getRouterId();
        device = RouterManager.getInstance().getRouterById(routerId);
        unseenNotifications = new ArrayList<>();
        updateUnseenCount();
    }

    public void clearProgress() {
        // While offline the spinner and info text stay as showOffline set them.
        if (offline) {
            return;
        }
        progressAnim.clearAnimation();
        progressAnim.setVisibility(View.GONE);
        gaugeInfo.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the card, then marks every notification not yet SEEN as SEEN through the store and
     * recounts the badge after that succeeds; on failure the badge is left as it is. All of the
     * app's system notifications are cleared right away, whatever the result.
     */
    public void markNotificationsSeen() {
        if (unseenNotifications == null) return;
        updateNotificationCard();
        List<Notification2> toSeen = new ArrayList<>();
        for (Notification2 notification : NotificationStore.getInstance().getNotifications()) {
            if (notification.getStatus() != Notification2.NotificationStatus.SEEN) {
                toSeen.add(notification);
            }
        }
        NotificationStore.getInstance().dismissAll(toSeen, Notification2.NotificationStatus.SEEN, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                updateUnseenCount();
            }

            @Override
            public void onFailure(SdkException e) {
            }
        });
        NotificationManager nm = (NotificationManager) getContext().getSystemService(getContext().NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public void showProgress() {
        progressAnim.setImageResource(R.drawable.icn_loader);
        progressAnim.setVisibility(View.VISIBLE);
        gaugeInfo.setVisibility(View.VISIBLE);
        Animation animationWave = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim_set);
        progressAnim.startAnimation(animationWave);
        // The card is hidden while the score loads.
        notificationTextLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the coach mark only when the fragment is attached, the activity is not finishing, no
     * dialog is open, the gauge is visible, at least one of the three home tips is unset, this
     * fragment is current and the home offset matches the current offset.
     */
    public void maybeShowTip() {
        if (isFragmentGone() || getActivity().isFinishing()) {
            return;
        }
        if (!((BaseActivity) getActivity()).dialogs.isEmpty()) {
            return;
        }

        if (gauge.getVisibility() != View.VISIBLE) return;

        if (!AppPrefs.isHomeSetOne(getActivity())
                || !AppPrefs.isHomeSetTwo(getActivity())
                || !AppPrefs.isHomeSetThree(getActivity())) {
            if (((MainActivity) getActivity()).currentFragment instanceof HomeFragment) {
                if (((MainActivity) getActivity()).homeOffset != ((MainActivity) getActivity()).currentOffset) {
                    return;
                }
                tipDialog = new HomeScreenCoachMark(getActivity(),routerId);
                tipDialog.showOn(rootView);
            }
        }
    }

    public void dismissTip() {
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local rootView shadows the field, which is assigned just before returning.
        View rootView = inflater.inflate(R.layout.center_fragment, container, false);
        RelativeLayout upLayout = rootView.findViewById(R.id.upArrowLayout);
        RelativeLayout downLayout = rootView.findViewById(R.id.downArrowLayout);
        notificationText = rootView.findViewById(R.id.notificationTv);
        devicesText = rootView.findViewById(R.id.devicesTv);
        notificationTextLayout = rootView.findViewById(R.id.notificationTextRl);
        notificationMessage = rootView.findViewById(R.id.notificationMessageTv);
        negativeButton = rootView.findViewById(R.id.negativeButton);
        positiveButton = rootView.findViewById(R.id.positiveButton);
        arrowUp = rootView.findViewById(R.id.arrowUpIv);
        arrowDown = rootView.findViewById(R.id.arrowDownIv);
        gauge = rootView.findViewById(R.id.gauge);
        gauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSecurityScore();
            }
        });
        viewDetails = rootView.findViewById(R.id.tv_ViewDetails);
        shadow = rootView.findViewById(R.id.iv_shadow);
        viewDetails.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);

        progressAnim = rootView.findViewById(R.id.progressAnim);
        noWifiIcon = rootView.findViewById(R.id.iv_no_wifi);
        gaugeInfo = rootView.findViewById(R.id.tvGaugeInfo);

        // Shared singleton; onDestroy clears it, so its cached scores do not outlive this
        // fragment.
        scoreTracker =  ScoreTracker.getInstance();
        progressAnim.setImageResource(R.drawable.icn_loader);
        gaugeInfo.setVisibility(View.VISIBLE);
        Animation animationWave = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim_set);
        progressAnim.startAnimation(animationWave);

        receiver = new NotificationReceiver();
        // One receiver is registered under two filters, and the single unregister in onDestroyView
        // removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ScoreTracker.ACTION_SCORE_CHANGED));

        notificationCount = rootView.findViewById(R.id.tvNotificationCount);

        burgerIcon = rootView.findViewById(R.id.burgerIcn);
        burgerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggleMenu();
            }
        });
        rootView.findViewById(R.id.haIconIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HomeAwayPopupDialog(getActivity(), routerId).show();
            }
        });

        bindSwipeDown(upLayout, 1);
        bindSwipeUp(downLayout, 2);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            // Unregistered with the view so that broadcasts no longer reach widgets that are gone.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scoreTracker.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Home Automation
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        device = RouterManager.getInstance().getRouterById(routerId);
        if (device != null && device.getSubscription().isHomeAway()) {
            updateHomeAutomationIcon(false);
        }
    }

    /**
     * A score change triggers a full refreshScore; any other action recounts the badge and
     * rebuilds the card.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || unseenNotifications == null || !DeviceUtils2.isRouterReady(routerId))
                return;
            AppLogger.logWarning("notification changed ");
            if (intent.getAction().equals(ScoreTracker.ACTION_SCORE_CHANGED)) {
                refreshScore();
                return;
            }
            updateUnseenCount();
            updateNotificationCard();
        }
    }
}
