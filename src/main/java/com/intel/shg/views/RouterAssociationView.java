/*
 * Drives an animated onboarding screen that links the phone to a home router and the cloud, either
 * by signing up a new account with the router (flowMode 1) or by adding the router to the current
 * account (flowMode 2). startConnect starts a chain of animation-listener and Handler callbacks:
 * detect the gateway through ShpSdk.fetchUserProfile, unfold the router line, show the cloud step,
 * sign up or add the router, then show success with a button that finishes setup or opens
 * renaming. Failures end in showWarning, which shows a button that reruns startConnect and a
 * troubleshoot link. awaitingCallback and dotsToggled are shared across steps and keep the dotted
 * lines pulsing while a remote call is pending.
 */
package com.intel.shg.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.EmailVerificationActivity;
import com.intel.shg.activities.RouterRenameActivity;
import com.intel.shg.activities.SupportFAQActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.NetworkUtils;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterManager;

public class RouterAssociationView {

    /**
     * The same object as context, cast once; used to finish the screen and to reach the
     * application.
     */
    private Activity activity;
    private ImageView deviceIcon;
    private ImageView routerIcon;
    private ImageView cloudIcon;
    private View solidLineToRouter;
    private View solidLineToCloud;
    private View routerDotView;
    private View cloudDotLine;
    private View cloudDotView;
    private View clearCloudDotLine;
    private View routerDotLine;
    private View clearRouterDotLine;
    private View signalSearchView;
    private Button getStartedButton;
    private TextView topLabel;
    private TextView bottomLabel;
    private View troubleshootLayout;
    private TextView troubleshootText;
    // 1: sign up a new account with the router, 2: add the router to the current account
    private int flowMode;

    private final Context context;
    private final View rootView;

    /**
     * Read only by pulseSignal; once true, the pulsing loop stops at its next restart.
     */
    public boolean animationsCancelled;
    private String accountPassword;
    private String accountEmail;
    /**
     * Null until fetchUserProfile succeeds in detectGateway; then passed to sign-up, addRouter and
     * the rename screen.
     */
    private String routerId;
    /**
     * Shared by both dot-line phases and flipped on every 600 ms tick, so the cloud phase starts
     * from whatever value the router phase left.
     */
    private boolean dotsToggled = false;
    /**
     * Add-router mode sets no credentials; its success button opens renaming rather than
     * finishSetup.
     */
    public RouterAssociationView(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        this.activity = (Activity) context;
        this.flowMode = 2;
        bindViews();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Sign-up mode keeps the credentials for AuthClient.signUp and for finishSetup.
     */
    public RouterAssociationView(Context context, View rootView, String email, String password) {
        this.context = context;
        this.rootView = rootView;
        this.activity = (Activity) context;
        this.accountEmail = email;
        this.accountPassword = password;
        this.flowMode = 1;
        bindViews();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Grows a view from the given fraction to full size around its centre over 800 ms, using the
     * anticipate-overshoot curve from id 3; 0.4 starts at 40 percent.
     */
    private Animation scaleInAnimation(float scale) {
        ScaleAnimation animation = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(800);
        animation.setInterpolator(InterpolatorFactory.createInterpolator(3));

        return animation;
    }

    /**
     * Moves the view vertically in units of its own height: (-1, 0) drops in from one height
     * above, and (2, 0) rises from two heights below.
     */
    private Animation slideInAnimation(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(800);
        animation.setInterpolator(InterpolatorFactory.createInterpolator(3));

        return animation;
    }

    /**
     * True while a remote call is pending. toggleDotLine reschedules itself only while it holds,
     * and showWarning, onGatewayFound and startLocating clear it.
     */
    private boolean awaitingCallback = false;

    /**
     * One tick of the waiting animation. With hide true, dotLine grows from 0 to the container's
     * height and lineToShow is hidden; with hide false, dotLine is hidden and lineToShow shrinks
     * from full height to 0. A 600 ms post, matching the animation length, flips dotsToggled and
     * calls again, so the two lines alternate until awaitingCallback turns false.
     */
    private void toggleDotLine(final View dotLine,final View lineToShow, final boolean hide) {

        int height = rootView.findViewById(R.id.cloudDotViewContainer).getHeight();

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) dotLine.getLayoutParams();
        // Collapsed first so that the grow animation starts from zero height; in the hide-false
        // branch the line stays collapsed and invisible.
        p.height = 0;
        dotLine.setLayoutParams(p);

        final HeightAnimation animation = new HeightAnimation(dotLine, 0, height);
        animation.setDuration(600);
        // A Handler built this way binds to the calling thread's looper, so this method runs its
        // follow-up tick on the UI thread only when called there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (awaitingCallback) {
                    dotsToggled = !dotsToggled;
                    toggleDotLine(dotLine, lineToShow, dotsToggled);
                }
            }
        }, 600);
        if (hide)
            dotLine.startAnimation(animation);
        else
            dotLine.setVisibility(View.INVISIBLE);
        showDotLine(lineToShow,hide);
    }

    /**
     * Hidden outright when hide is true; otherwise forced to the full container height and
     * animated down to 0 by HeightAnimation's own 600 ms.
     */
    private void showDotLine(final View lineToShow,final boolean hide) {
        if (hide) {
            lineToShow.setVisibility(View.INVISIBLE);
            return;
        }

        lineToShow.setVisibility(View.VISIBLE);
        int height = rootView.findViewById(R.id.cloudDotViewContainer).getHeight();
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) lineToShow.getLayoutParams();
        p.height = height;
        lineToShow.setLayoutParams(p);
        final HeightAnimation animation = new HeightAnimation(lineToShow, height, 0);
        lineToShow.startAnimation(animation);
    }


    private void fadeLabel(final TextView label, final String text) {

        Animation animation = new AlphaAnimation(1, 0);
        // Change alpha from fully visible to invisible
        animation.setDuration(400);
        // fade out once, then back in; the text is swapped in between
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);

        animation.setAnimationListener(new AnimationListenerAdapter() {
            public void onAnimationState(int state, Object animation) {
                // The text changes only on state 1, between the two 400 ms halves, while the label
                // is fully transparent.
                if (state == 1) {
                    label.setText(text);
                }
            }
        });
        label.startAnimation(animation);
    }


    /**
     * Maps SDK error codes to messages: 40010 and 10011 to the two already-associated strings,
     * 40011 to user_already_exists (which showWarning turns into a login button), and anything
     * else to the generic failure.
     */
    private void showRegistrationError(SdkException sdkException) {
        String error = "";
        if (sdkException.errorCode == 40010) {
            error = context.getString(R.string.router_already_associated);
        } else if (sdkException.errorCode == 10011) {
            error = context.getString(R.string.router_already_associated_with_current_shp_account);
        } else if (sdkException.errorCode == 40011) {
            error = context.getString(R.string.user_already_exists);
        } else {
            error = context.getString(R.string.router_association_failed);
        }
        showRegistrationFailed(error);

    }

    /**
     * Runs once per constructor. The analytics call receives routerId as it stands at
     * construction, which neither constructor sets.
     */
    private void bindViews() {

        deviceIcon = rootView.findViewById(R.id.ivDevice);
        routerIcon = rootView.findViewById(R.id.ivRouter);
        cloudIcon = rootView.findViewById(R.id.ivCloud);

        solidLineToCloud = rootView.findViewById(R.id.solidLineToCloud);
        solidLineToRouter = rootView.findViewById(R.id.solidLineToRouter);
        routerDotView = rootView.findViewById(R.id.routerDotView);
        cloudDotView = rootView.findViewById(R.id.cloudDotView);
        clearRouterDotLine = rootView.findViewById(R.id.clearRouterDotLineView);
        routerDotLine = rootView.findViewById(R.id.routerDotLine);
        clearCloudDotLine = rootView.findViewById(R.id.clearCloudDotLineView);
        cloudDotLine = rootView.findViewById(R.id.cloudDotLine);
        signalSearchView = rootView.findViewById(R.id.signalSearchView);
        getStartedButton = rootView.findViewById(R.id.btnGetStarted);
        topLabel = rootView.findViewById(R.id.tvTopLabel);
        bottomLabel = rootView.findViewById(R.id.tvBottomLabel);

        troubleshootLayout = rootView.findViewById(R.id.troubleshootRl);
        troubleshootText = rootView.findViewById(R.id.troubleshotTv);
        troubleshootText.setText(context.getString(R.string.troubleshoot));

        troubleshootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent faqIntent = new Intent(context, SupportFAQActivity.class);
                faqIntent.putExtra("category", 4);
                faqIntent.putExtra("title", context.getString(R.string.troubleshooting));
                context.startActivity(faqIntent);
            }
        });

        // The initial listener reruns the whole flow from a blank scene; showSuccess and the
        // user-exists warning replace it.
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAll();
                startConnect();
            }
        });
        AnalyticsReporter.trackScreen("Router association",null,null,null,routerId);
    }

    /**
     * Resets the scene so that startConnect can run again from the first step after a failure;
     * labels are emptied rather than hidden.
     */
    private void hideAll() {
        deviceIcon.setVisibility(View.INVISIBLE);
        routerIcon.setVisibility(View.INVISIBLE);
        cloudIcon.setVisibility(View.INVISIBLE);
        solidLineToCloud.setVisibility(View.INVISIBLE);
        solidLineToRouter.setVisibility(View.INVISIBLE);
        routerDotView.setVisibility(View.INVISIBLE);
        cloudDotView.setVisibility(View.INVISIBLE);
        clearRouterDotLine.setVisibility(View.INVISIBLE);
        routerDotLine.setVisibility(View.INVISIBLE);
        cloudDotLine.setVisibility(View.INVISIBLE);
        clearCloudDotLine.setVisibility(View.INVISIBLE);
        topLabel.setText("");
        bottomLabel.setText("");
        troubleshootLayout.setVisibility(View.GONE);
        getStartedButton.setVisibility(View.INVISIBLE);
    }

    /**
     * State 0 reveals the icon as the scale-in begins, and state 2 chains to the cloud step, so
     * the cloud phase waits for this 800 ms animation.
     */
    private void showConnectedRouterStep() {
        Animation a = scaleInAnimation(.4f);
        routerIcon.setImageResource(R.drawable.connected_to_router);
        routerIcon.startAnimation(a);
        a.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationState(int state, Object animation) {
                if (state == 0)
                    routerIcon.setVisibility(View.VISIBLE);
                else if (state == 2) {
                    showConnectingCloudStep();
                }
            }
        });

    }

    /**
     * The router line unfolds from its top over 600 ms. The connected-router step starts as soon
     * as that animation begins (state 0), so both run together.
     */
    private void showRouterLine() {
        solidLineToRouter.setVisibility(View.VISIBLE);
        Animation a = createScaleOutAnimation();
        a.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationState(int state, Object animation) {
                if (state == 0) {
                    showConnectedRouterStep();
                }
            }
        });
        solidLineToRouter.startAnimation(a);
    }

    /**
     * Starts the cloud-side pulsing and, after a fixed 2 s, the remote registration. The pulsing
     * continues until startLocating or showWarning clears awaitingCallback.
     */
    private void showConnectingCloudStep() {
        topLabel.setText(context.getString(R.string.connecting_devc_to_router));
        topLabel.startAnimation(slideInAnimation(-1, 0));
        fadeLabel(bottomLabel,context.getString(R.string.connecting_device_with_router));

        cloudDotView.setVisibility(View.VISIBLE);
        clearCloudDotLine.setVisibility(View.INVISIBLE);
        awaitingCallback = true;
        cloudIcon.setImageResource(R.drawable.connecting_to_cloud);
        cloudIcon.setVisibility(View.VISIBLE);
        cloudIcon.startAnimation(scaleInAnimation(.4f));
        toggleDotLine(cloudDotView,cloudDotLine,dotsToggled);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flowMode == 1) { // Only for full association
                    registerAccount();
                } else if (flowMode == 2) {
                    registerRouter();
                }
            }
        }, 2000);
    }

    /**
     * Names the new router after the current count; with two routers already listed, the name is
     * the router string plus " 3". Success continues to startLocating, and failure goes to the
     * error mapping.
     */
    private void registerRouter() {
        final RouterManager routerManager = RouterManager.getInstance();
        String name = context.getString(R.string.router) + " " + (routerManager.routers.size() + 1);
        routerManager.addRouter(routerId, name, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                startLocating();
            }
            @Override
            public void onFailure(final SdkException e) {
                showRegistrationError(e);
            }
        });
    }

    /**
     * Router-side counterpart of the cloud step: pulses the router dots, then after 2 s asks the
     * SDK for the user profile. The id it returns becomes routerId for every later call, and any
     * error ends in the no-router warning.
     */
    private void detectGateway() {
        topLabel.setText(context.getString(R.string.detecting_gateway));
        topLabel.startAnimation(slideInAnimation(-1, 0));

        routerDotView.setVisibility(View.VISIBLE);
        clearRouterDotLine.setVisibility(View.INVISIBLE);
        awaitingCallback = true;
        routerIcon.setImageResource(R.drawable.connecting_to_router);
        routerIcon.setVisibility(View.VISIBLE);
        routerIcon.startAnimation(scaleInAnimation(.4f));
        toggleDotLine(routerDotView,routerDotLine,dotsToggled);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShpSdk.fetchUserProfile(new ShpSdk.ResultCallback() {
                    @Override
                    public void onSuccess(String deviceId) {
                        routerId = deviceId;
                        onGatewayFound();
                    }

                    @Override
                    public void onError(SdkException e) {
                        showNoRouter(context.getString(R.string.no_home_router));
                    }
                });
            }
        }, 2000);
    }


    private void showSuccess() {
        // addHeight is 60 dp in pixels; density 3 gives 180, so a 200 px router icon gets a 380 px
        // pulsing halo. The labels and the button follow 3 s later.
        final int addHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) signalSearchView.getLayoutParams();
        layoutParams.width = routerIcon.getWidth() + addHeight;
        layoutParams.height = routerIcon.getHeight() + addHeight;
        signalSearchView.setLayoutParams(layoutParams);

        signalSearchView.setVisibility(View.VISIBLE);
        pulseSignal();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeLabel(topLabel, context.getString(R.string.connect_successful));
                fadeLabel(bottomLabel,context.getString(R.string.connect_locate_signal_search));
                getStartedButton.setText(flowMode == 2 ? R.string.str_next : R.string.get_started);
                showGetStarted();
            }
        }, 3000);
        // Replaces the rerun listener: sign-up mode logs the user in, and add-router mode opens
        // renaming.
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flowMode == 1) {
                    finishSetup();
                } else if (flowMode == 2) {
                    openRouterRename();
                }

            }
        });
    }

    /**
     * Passes the detected routerId to the rename screen, then finishes this activity.
     */
    private void openRouterRename() {
        Intent intent = new Intent(context, RouterRenameActivity.class);
        intent.putExtra("routerId", routerId);
        context.startActivity(intent);
        activity.finish();

    }

    /**
     * Restarts itself on each state 2, combining a 1200 ms fade-out with an 800 ms scale-in from
     * 30 percent, until animationsCancelled is set.
     */
    private void pulseSignal() {
        if (animationsCancelled)
            return;
        AnimationSet as = new AnimationSet(true);
        Animation a = scaleInAnimation(.3f);
        a.setInterpolator(InterpolatorFactory.createInterpolator(3));
        Animation b = new AlphaAnimation(1, 0);
        b.setDuration(1200);
        as.addAnimation(b);
        as.addAnimation(a);
        signalSearchView.startAnimation(as);
        as.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationState(int state, Object animation) {
                if (state == 2) {
                    pulseSignal();
                }
            }
        });
    }

    /**
     * Pivot fractions of 0 put the pivot at the view's top-left, so lines unfold downward from
     * their top edge while keeping full width.
     */
    private Animation createScaleOutAnimation() {
        final ScaleAnimation animation = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(600);
        animation.setInterpolator(InterpolatorFactory.createInterpolator(0));
        return animation;
    }

    private void showGetStarted() {
        getStartedButton.setVisibility(View.VISIBLE);
        getStartedButton.startAnimation(slideInAnimation(2, 0));
    }

    private void showTroubleshoot() {
        troubleshootLayout.setVisibility(View.VISIBLE);
        // Slides in from three of its own heights below.
        troubleshootLayout.startAnimation(slideInAnimation(3, 0));
    }

    /**
     * Sign-up mode only; reached 2 s into the cloud step. Its result feeds the same success and
     * failure paths as registerRouter.
     */
    private void registerAccount() {
        AuthClient.getInstance().signUp(accountEmail, accountPassword, routerId, DeviceUtils2.getHomeLocale(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                startLocating();
            }
            @Override
            public void onFailure(final SdkException e) {
                showRegistrationError(e);
            }
        });
    }

    /**
     * Relies on accountEmail, which only the sign-up constructor sets. Marks the user logged in,
     * opens the landing screen, stores the last user and closes this screen.
     */
    public void finishSetup() {
        SHGApplication app = (SHGApplication) activity.getApplication();
        app.setLoggedInUser(accountEmail);
        app.setLoggedIn(true);
        app.launchLanding(context);
        AppPrefs.setLastUser(context, accountEmail);
        activity.finish();
    }

    private void openEmailVerification() {
        Intent signInIntent = new Intent(context, EmailVerificationActivity.class);
        activity.startActivity(signInIntent);
        activity.finish();
    }

    /**
     * Entry point of the flow. Without a network it shows the no-internet icon, a hint and the
     * rerun button, and the end of the device animation triggers nothing. With a network, the
     * animation's end (state 2) starts gateway detection.
     */
    public void startConnect() {
        topLabel.setText(String.format(context.getString(R.string.connect_welcome), context.getString(R.string.app_name_other)));
        topLabel.startAnimation(slideInAnimation(-1, 0));
        deviceIcon.setVisibility(View.VISIBLE);


        Animation a = scaleInAnimation(.4f);
        if (NetworkUtils.isNetworkAvailable(context)) {
            deviceIcon.setImageResource(R.drawable.icn_device);
            a.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationState(int state, Object animation) {
                    if (state == 2) {
                        detectGateway();
                    }
                }
            });
        } else {
            deviceIcon.setImageResource(R.drawable.no_internet_on_mobile);
            showGetStarted();
            fadeLabel(bottomLabel,context.getString(R.string.connect_to_home));
        }
        deviceIcon.startAnimation(a);
    }

    /**
     * Stops the pulsing loop and swaps the bottom message, then after 900 ms reveals the given
     * dotted line at full container height, along with the button and the troubleshoot link. For
     * the user-exists message, the button is relabelled and rewired to email verification, and
     * showGetStarted then slides it in again.
     */
    public void showWarning(final View view, final String message) {
        fadeLabel(bottomLabel, message);
        awaitingCallback = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                int height = rootView.findViewById(R.id.cloudDotViewContainer).getHeight();
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
                p.height = height;
                view.setLayoutParams(p);
                if (message.equals(context.getString(R.string.user_already_exists))) {
                    getStartedButton.setVisibility(View.VISIBLE);
                    getStartedButton.startAnimation(slideInAnimation(2, 0));
                    getStartedButton.setText(context.getString(R.string.login));
                    getStartedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openEmailVerification();

                        }
                    });
                }
                showGetStarted();
                showTroubleshoot();
            }
        }, 900);
    }

    public void showRegistrationFailed(String reason) {
        // Cloud-side failure from either registration call; the cloud dotted line stays visible as
        // the failure marker.
        cloudIcon.setImageResource(R.drawable.router_registeration_failed);
        showWarning(cloudDotLine, reason);
    }

    public void showNoRouter(String reason) {
        // Router-side failure, reached when the profile fetch fails.
        routerIcon.setImageResource(R.drawable.no_home_router);
        showWarning(routerDotLine, reason);
    }

    public void onGatewayFound() {
        // Clearing the flag stops the router dot loop at its next tick, before the solid line
        // takes over.
        awaitingCallback = false;
        showRouterLine();
    }

    /**
     * Success path of both registration calls: stops the cloud dots, replaces them with the
     * unfolding solid cloud line, and after 1 s moves on to showSuccess.
     */
    public void startLocating() {
        cloudIcon.setImageResource(R.drawable.connected_to_cloud);
        cloudIcon.startAnimation(scaleInAnimation(.4f));
        fadeLabel(topLabel,context.getString(R.string.connect_locating_device_header));
        fadeLabel(bottomLabel,context.getString(R.string.connect_locating_device));
        awaitingCallback = false;
        cloudDotView.setVisibility(View.INVISIBLE);
        clearCloudDotLine.setVisibility(View.INVISIBLE);
        cloudDotLine.setVisibility(View.INVISIBLE);
        solidLineToCloud.setVisibility(View.VISIBLE);
        solidLineToCloud.startAnimation(createScaleOutAnimation());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSuccess();
            }
        },1000);
    }

    /**
     * Animates a view's layout height linearly over 600 ms by rewriting its LayoutParams each
     * frame; from 0 to 300 at interpolated time 0.5 gives 150.
     */
    public class HeightAnimation extends Animation {
        private final float endHeight;
        private final float startHeight;
        private final View target;

        public HeightAnimation(View view, float startHeight, float endHeight) {

            this.endHeight = endHeight;
            this.startHeight = startHeight;
            this.target = view;

            setInterpolator(InterpolatorFactory.createInterpolator(7));
            setDuration(600);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newHeight = startHeight + (endHeight - startHeight) * interpolatedTime;
            // The cast truncates, so heights move in whole pixels; requestLayout is needed because
            // changing LayoutParams alone does not trigger a new layout pass.
            target.getLayoutParams().height = (int) newHeight;
            target.requestLayout();
        }
    }
}
