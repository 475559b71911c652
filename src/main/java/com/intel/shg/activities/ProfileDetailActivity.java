/*
 * Shows and edits one parental-control profile of a router: its name and age, the devices assigned
 * to it, its category and domain rule counts, its internet time blocks and its paused state.
 * onCreate resolves the router session and, if the profile is not cached, reloads router data
 * before bindProfile wires the views. bindProfile then starts three asynchronous loads
 * (categories, domains and time blocks), and each of their callbacks bumps pendingLoads so that
 * trackScreenView reports analytics once all three have finished. Name and age are edited in
 * place: dispatchTouchEvent switches a field into edit mode, and saveProfileEdits validates and
 * sends the change, detouring through a COPPA screen whose result comes back in onActivityResult.
 * Device unassignment and time block deletion arrive as adapter callbacks and are confirmed or
 * sent to the router before the lists are refreshed.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.adapters.AssignedDeviceAdapter;
import com.intel.shg.adapters.TimeControlAdapter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.views.AnimationListenerAdapter;
import com.intel.shg.views.InterpolatorFactory;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.AppPermission;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.TimeRule;
import com.zenrivio.shp.router.UrlRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for both adapters: AssignedDeviceAdapter calls onUnassign and
 * TimeControlAdapter calls onDelete, each with the row position.
 */
public class ProfileDetailActivity extends BaseActivity implements AssignedDeviceAdapter.OnDeviceUnassignListener, TimeControlAdapter.OnTimeBlockDeleteListener {
    public RecyclerView cardRecyclerView;
    private String profileId;
    private ParentalControl profile;
    private DataCache shgManager;
    private AssignedDeviceAdapter deviceAdapter;
    private TimeControlAdapter timeBlockAdapter;
    private TextView profileNameView;
    private TextView blockedCategoryCountView;
    private TextView allowedCategoryCountView;
    private TextView blockedDomainCountView;
    private TextView allowedDomainCountView;
    /**
     * True only after the COPPA screen returned RESULT_OK for the current age edit. It is cleared
     * when the age field is opened again, when that screen is cancelled and when a save fails, so
     * each new drop below 13 asks again.
     */
    private boolean coppaAccepted;
    /**
     * Set while the name or age field is open for input. dispatchTouchEvent uses it to save the
     * open edit before another field opens or when the user taps elsewhere.
     */
    private boolean editing;
    private Map<String, String> trackingParams = new HashMap<>();
    /**
     * Replaced by the profile's web times once loadTimeBlocks succeeds, which is why that callback
     * builds a new adapter instead of reusing the one made in bindProfile.
     */
    private List<TimeRule> timeBlocks = new ArrayList<>();
    private RecyclerView timeControlRecyclerView;
    /**
     * This same list instance is handed to deviceAdapter, so it is only cleared and refilled or
     * edited in place, never reassigned.
     */
    private List<Device> assignedDevices = new ArrayList<>();
    private int blockedCategories = 0;
    private int allowedCategories = 0;
    private int blockedDomains = 0;
    private int allowedDomains = 0;
    /**
     * Counts the finished loads of categories, domains and time blocks, whether they succeeded or
     * failed. It is reset in bindProfile and compared with 3 in trackScreenView.
     */
    private int pendingLoads = 0;
    private EditText nameEditText;
    private EditText ageEditText;
    private ImageView pauseIcon;
    private View resumeView;
    private View messageBanner;
    private TextView timezoneView;
    private RouterConfig router;

    /**
     * Builds a pulse that scales both axes from val up to 0.9 of the view size, around the view's
     * center, over 1500 ms. For example, val 0.1 grows the view from 10% to 90%.
     */
    private Animation createScaleAnimation(float val) {
        Animation anim = new ScaleAnimation(val, 0.9f, val, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1500);
        anim.setInterpolator(InterpolatorFactory.createInterpolator(3));
        return anim;
    }

    /**
     * Drops the final character and is used to strip the trailing comma from a day list. The
     * caller must pass a string of at least one character.
     */
    private static String trimLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * Encodes time rules for analytics as start:end:days, where the day list is the Weekday
     * ordinals joined by commas and every block ends with '|'. A rule with start 480, end 1020 and
     * days whose ordinals are 1 and 3 gives "480:1020:1,3|". Two rules give two such blocks back
     * to back, and an empty rule list gives an empty string.
     */
    private String buildTimeBlocksParam(List<TimeRule> timeRules) {
        String blocks = "";
        for (TimeRule rule : timeRules) {
            int start = rule.getStartTime();
            int end = rule.getEndTime();
            String block = String.valueOf(start) + ":" + String.valueOf(end) + ":";
            final ArrayList<TimeRule.Weekday> days = rule.getDays();
            String daySpec = "";
            for (TimeRule.Weekday day : days) {
                daySpec += day.ordinal() + ",";
            }
            block += trimLastChar(daySpec);
            blocks += block + "|";
        }
        return blocks;
    }

    /**
     * Opens the screen for one profile and does nothing when the context or the profile id is
     * null. The profile_id extra is what onCreate reads back.
     */
    public static void start(Context context, String profileId, String routerId) {
        if (context == null || profileId == null) {
            return;
        }
        Intent intent = new Intent(context, ProfileDetailActivity.class);
        intent.putExtra("routerId", routerId);
        intent.putExtra("profile_id", profileId);
        context.startActivity(intent);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Looks up the profile in the session cache and finishes the activity if it is gone. Otherwise
     * it fills the header and edit fields, sets up both lists, starts the three async loads and
     * installs the click and editor listeners. It must run after shgManager and profileId are set,
     * and it is called either directly from onCreate or after router data has been reloaded.
     */
    private void bindProfile() {
        profile = shgManager.profiles.findProfileById(profileId);

        if (profile == null) {
            finish();
            return;
        }
        profileNameView = findViewById(R.id.profileNameTv);
        profileNameView.setText(profile.getProfileName());
        // Restarts the load counter so the analytics event fires only after the loads started
        // below have all reported back.
        pendingLoads = 0;
        nameEditText = findViewById(R.id.nameEditTv);
        nameEditText.setText(profile.getProfileName());
        // A hidden cursor marks a field as not being edited; dispatchTouchEvent reads
        // isCursorVisible to decide whether a tap should open the field.
        nameEditText.clearFocus();
        nameEditText.setCursorVisible(false);
        ageEditText = findViewById(R.id.ageEditTv);
        ageEditText.setText(String.valueOf(profile.getAge()));
        ageEditText.clearFocus();
        ageEditText.setCursorVisible(false);

        blockedCategoryCountView = findViewById(R.id.blockedCatCount);
        allowedCategoryCountView = findViewById(R.id.allowedCatCount);
        blockedDomainCountView = findViewById(R.id.blockedDomCount);
        allowedDomainCountView = findViewById(R.id.allowedDomCount);

        cardRecyclerView = findViewById(R.id.card_recycler_view);
        cardRecyclerView.setHasFixedSize(true);
        cardRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        cardRecyclerView.setLayoutManager(layoutManager);
        // The device list is filled before the adapter is created, so the first layout already
        // shows the assigned devices.
        loadAssignedDevices();
        loadCounts();
        deviceAdapter = new AssignedDeviceAdapter(assignedDevices, this);
        cardRecyclerView.setAdapter(deviceAdapter);

        timeControlRecyclerView = findViewById(R.id.time_control_recycler_view);
        timeControlRecyclerView.setNestedScrollingEnabled(false);
        timeControlRecyclerView.setHasFixedSize(true);
        timeControlRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Starts with the empty timeBlocks list; loadTimeBlocks swaps in a new adapter once the
        // rules arrive.
        timeBlockAdapter = new TimeControlAdapter(timeBlocks, getApplicationContext(), this);
        timeControlRecyclerView.setAdapter(timeBlockAdapter);
        findViewById(R.id.contentFilterRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentFilterActivity.launch(ProfileDetailActivity.this, profile.getId(), routerId);
            }
        });

        findViewById(R.id.domainRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DomainExceptionsActivity.launch(ProfileDetailActivity.this, profile.getId(), routerId);
            }
        });

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Pressing the GO action saves the edit. Every editor action returns true, so any
                // other action is consumed without effect.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    saveProfileEdits();
                }
                return true;
            }
        });
        ageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    saveProfileEdits();
                }
                return true;
            }
        });

        loadTimeBlocks();
        pauseIcon = findViewById(R.id.pauseIv);
        resumeView = findViewById(R.id.resumeView);
        messageBanner = findViewById(R.id.messageBanner);
        ((TextView) findViewById(R.id.topBannerTv)).setText(getString(R.string.paused_profile_message, profile.getProfileName()));
        // Needs pauseIcon, resumeView and messageBanner to be looked up first, since it installs
        // the pause click listener and may start the pulse animation.
        updatePauseState();
        timezoneView = findViewById(R.id.timezone);
    }

    /**
     * Fetches categories and domains as two independent requests. Each success recounts its own
     * pair of totals and hides a progress dialog. Every callback, success or failure, increments
     * pendingLoads, so the analytics event still fires when a load fails.
     */
    private void loadCounts() {
        resetCounts();
        showProgressDialog();
        profile.initCategories(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                pendingLoads++;
                updateCategoryCounts();
                hideProgressDialog();
                trackScreenView();
            }

            @Override
            public void onFailure(SdkException error) {
                pendingLoads++;
                trackScreenView();
                if (wasDestroyed()) {
                    return;
                }

                // Failures with error code 10006 return without any dialog; other codes show the
                // category failure message.
                if (error.errorCode == 10006) {
                    return;
                }
                showErrorMessage(error, null, getString(R.string.category_status_failed), false, false);
            }
        });
        showProgressDialog();
        profile.initDomains(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                pendingLoads++;
                updateDomainCounts();
                hideProgressDialog();
                trackScreenView();
            }

            @Override
            public void onFailure(SdkException error) {
                pendingLoads++;
                trackScreenView();
                if (wasDestroyed()) {
                    return;
                }

                // Domain failures use the same silent code; any other code shows the generic
                // failure message.
                if (error.errorCode == 10006) {
                    return;
                }
                showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    /**
     * Recounts the profile's domain rules from scratch, counting ALLOWED rules as allowed and
     * every other status as blocked. With no rules at all, the blocked label shows the no-count
     * text in the neutral color and the allowed label is hidden. Otherwise, with 2 blocked and 5
     * allowed, the labels read blocked_count with "2" in red and allowed_count with "5". onResume
     * also calls this method, redrawing from the rules already loaded.
     */
    private void updateDomainCounts() {
        allowedDomains = 0;
        blockedDomains = 0;
        for (UrlRule rule : profile.getDomains()) {
            final boolean isAllowed = rule.getStatus() == UrlRule.UrlStatus.ALLOWED;
            if (isAllowed) {
                allowedDomains++;
            } else {
                blockedDomains++;
            }
        }
        if (blockedDomains == 0 && allowedDomains == 0) {
            blockedDomainCountView.setText(getResources().getString(R.string.no_count));
            blockedDomainCountView.setTextColor(getResources().getColor(R.color.createChildTextColor));
            allowedDomainCountView.setVisibility(View.GONE);
        } else {
            allowedDomainCountView.setVisibility(View.VISIBLE);
            blockedDomainCountView.setTextColor(getResources().getColor(R.color.text_color_red));
            blockedDomainCountView.setText(getResources().getString(R.string.blocked_count, Integer
                    .toString(blockedDomains)));
            allowedDomainCountView.setText(getResources().getString(R.string.allowed_count, Integer
                    .toString(allowedDomains)));
        }
    }

    /**
     * Mirrors updateDomainCounts for app categories, counting ALLOWED permissions as allowed and
     * any other status as blocked, and drives the two category labels the same way.
     */
    private void updateCategoryCounts() {
        allowedCategories = 0;
        blockedCategories = 0;
        for (AppPermission permission : (List<AppPermission>) profile.getCategories()) {
            final boolean isAllowed = permission.getStatus() == AppPermission.Status.ALLOWED;
            if (isAllowed) {
                allowedCategories++;
            } else {
                blockedCategories++;
            }
        }
        if (blockedCategories == 0 && allowedCategories == 0) {
            blockedCategoryCountView.setText(getResources().getString(R.string.no_count));
            blockedCategoryCountView.setTextColor(getResources().getColor(R.color.createChildTextColor));
            allowedCategoryCountView.setVisibility(View.GONE);
        } else {
            allowedCategoryCountView.setVisibility(View.VISIBLE);
            blockedCategoryCountView.setTextColor(getResources().getColor(R.color.text_color_red));
            blockedCategoryCountView.setText(getResources().getString(R.string.blocked_count, Integer
                    .toString(blockedCategories)));
            allowedCategoryCountView.setText(getResources().getString(R.string.allowed_count, Integer
                    .toString(allowedCategories)));
        }
    }

    /**
     * Zeroes all four totals before a new load; each update method also zeroes its own pair before
     * counting.
     */
    private void resetCounts() {
        blockedCategories = allowedCategories = blockedDomains = allowedDomains = 0;
    }

    /**
     * Takes the profile's devices from the cache and keeps only those whose exclusion status is
     * NOT_EXCLUDED. It refills assignedDevices in place, so the adapter holding this list sees the
     * change after notifyDataSetChanged.
     */
    private void loadAssignedDevices() {
        final List<Device> devices = shgManager.profiles.getDevicesOf(profile);
        final List<Device> included = new ArrayList<>();
        for (Device device : devices) {
            if (device.getExclusionStatus() == Device.ExclusionStatus.NOT_EXCLUDED) {
                included.add(device);
            }
        }
        assignedDevices.clear();
        assignedDevices.addAll(included);
    }

    /**
     * Refreshes the profile's web times from the router; on success, the list is taken from the
     * profile and bound through a fresh adapter. Both outcomes increment pendingLoads before the
     * destroyed check, so the tally stays complete even when the screen is gone.
     */
    private void loadTimeBlocks() {
        showProgressDialog();
        profile.refreshWebTimes(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                pendingLoads++;
                if (ProfileDetailActivity.this.wasDestroyed())
                    return;
                hideProgressDialog();
                timeBlocks = ProfileDetailActivity.this.profile.getWebTimes();
                trackScreenView();
                // A new adapter is needed because timeBlocks now points to a different list from
                // the one the first adapter was given.
                timeBlockAdapter = new TimeControlAdapter(timeBlocks, getApplicationContext(), ProfileDetailActivity.this);
                timeControlRecyclerView.setAdapter(timeBlockAdapter);
            }

            @Override
            public void onFailure(SdkException error) {
                pendingLoads++;
                trackScreenView();
                if (wasDestroyed()) {
                    return;
                }
                showErrorMessage(error, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Hides the keyboard through each field's window token; both calls are made because either
     * field may have opened it.
     */
    private void hideKeyboards() {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ageEditText.getWindowToken(), 0);
    }

    /**
     * String.matches must match the whole text, so the pattern is true only for empty or
     * all-whitespace names: "   " counts as empty, while " Ann" does not.
     */
    private boolean isNameEmpty() {
        return TextUtils.isEmpty(nameEditText.getText()) || nameEditText.getText().toString().matches("^\\s*");
    }

    /**
     * Closes both fields and their keyboards, then checks the input against the stored profile. An
     * empty name or age restores both saved values. An age that is not a number, or is below 1,
     * restores only the age, and unchanged values send nothing. A drop from 13 or older to under
     * 13 without coppaAccepted opens the COPPA screen with request code 9 and stops, leaving the
     * typed values in place for the retry from onActivityResult. Anything else is sent through
     * editProfile.
     */
    private void saveProfileEdits() {
        nameEditText.clearFocus();
        nameEditText.setCursorVisible(false);
        ageEditText.clearFocus();
        ageEditText.setCursorVisible(false);
        editing = false;
        // Puts the edit icon back on both fields; dispatchTouchEvent removed it when a field was
        // opened.
        ageEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.disable_boost_edit), null);
        nameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.disable_boost_edit), null);
        hideKeyboards();

        final String originalName = profile.getProfileName();
        final int originalAge = profile.getAge();

        if (isNameEmpty()
                || TextUtils.isEmpty(ageEditText.getText().toString())) {
            nameEditText.setText(originalName);
            ageEditText.setText(String.valueOf(originalAge));
            return;
        } else {
            int age;
            try {
                age = Integer.parseInt(ageEditText.getText().toString());
            } catch (NumberFormatException e) {
                // A non-numeric or out-of-range age becomes 0, so the age < 1 branch below
                // restores the saved age; "abc" ends there, for example.
                age = 0;
            }
            if (age < 1) {
                ageEditText.setText(String.valueOf(profile.getAge()));
                return;
            } else if (originalName.equals(nameEditText.getText().toString()) && age == originalAge) {
                return;
            } else {
                // Lowering the age below 13 goes through the COPPA privacy screen first.
                if (!coppaAccepted && originalAge >= 13 && Integer.parseInt(ageEditText.getText().toString()) < 13) {
                    // With coppaAccepted false, an edit from 14 to 10 comes here, while 12 to 10
                    // or 14 to 13 is saved directly. The COPPA screen receives the router id and
                    // profile id.
                    startActivityForResult(new Intent(this, CoppaPrivacyActivity.class).putExtra("routerId", routerId)
                            .putExtra("profileId", profileId), 9);
                    return;
                }
                showProgressDialog();
                shgManager.profiles.editProfile(profile, nameEditText.getText().toString(), age, new ApiRequest
                        .ResultListener() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                        // The header is read back from the profile rather than from the edit
                        // field.
                        profileNameView.setText(profile.getProfileName());
                    }

                    @Override
                    public void onFailure(SdkException error) {
                        // Clears the COPPA consent so a retried drop below 13 asks again. The
                        // listener given to the error dialog restores the original name and age
                        // when clicked.
                        coppaAccepted = false;
                        showErrorMessage(error, null, getString(R.string.msg_fail2), false, false, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                nameEditText.setText(originalName);
                                ageEditText.setText(String.valueOf(originalAge));
                            }
                        });
                    }
                });

            }
        }
    }

    private void setupPauseClick() {
        pauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
    }

    /**
     * Asks the router to set the opposite of the current pause state. On success, it broadcasts
     * the notification-changed and device-info-changed actions through LocalBroadcastManager so
     * in-app receivers can refresh, then redraws the paused state here. A failure only shows an
     * error and leaves the view as it was.
     */
    private void togglePause() {
        showProgressDialog();
        shgManager.profiles.pauseProfile(profile, !profile.isNetworkPaused(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this)
                        .sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                updatePauseState();
            }

            @Override
            public void onFailure(SdkException error) {
                showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    /**
     * Installs the pause click listener only once, guarded by hasOnClickListeners. It starts the
     * pulse when the profile is paused and shows the paused banner only while paused. It does not
     * stop the pulse itself: a running pulse stops at the end of its cycle, when animateResumeView
     * sees the profile unpaused.
     */
    private void updatePauseState() {
        if (!pauseIcon.hasOnClickListeners()) {
            setupPauseClick();
        }

        if (profile.isNetworkPaused()) {
            animateResumeView();
        }
        if (messageBanner != null) {
            messageBanner.setVisibility(profile.isNetworkPaused() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs one pulse of resumeView from 10% to 90% scale and re-enters itself when that pulse
     * ends. The animation therefore loops while the profile stays paused and clears itself at the
     * first end after a resume.
     */
    private void animateResumeView() {
        if (!profile.isNetworkPaused()) {
            resumeView.clearAnimation();
            return;
        } else {
            Animation anim = createScaleAnimation(0.1f);
            anim.setInterpolator(InterpolatorFactory.createInterpolator(3));
            resumeView.startAnimation(anim);

            anim.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationState(int state, Object extra) {
                    // Restart the pulse each time the animation ends.
                    if (state == 2) {
                        animateResumeView();
                    }
                }
            });
        }
    }

    /**
     * Formats the router's timezone as a UTC offset and wraps it with the offset_with_parenthesis
     * string before showing it. It needs timezoneView from bindProfile and a router that
     * RouterManager knows by routerId.
     */
    private void updateTimezone() {
        String tzText = DeviceUtils2.formatUtcOffset(RouterManager.getInstance().getRouterById(routerId).getTimezone()) ;
        tzText = String.format(getResources().getString(R.string.offset_with_parenthesis) , tzText);
        timezoneView.setText(tzText);
    }

    /**
     * Sends the show-profile event with these values in order: name, age, number of assigned
     * devices, the encoded time blocks, domains as "blocked|allowed" and categories as
     * "blocked|allowed". For 2 blocked and 5 allowed domains, that field is "2|5".
     */
    private void trackScreenView() {
        // Reported once the category, domain and time block loads have all completed.
        if (pendingLoads == 3) {
            AnalyticsReporter.trackEvent(this, "parental_control_show_kids_profile", "Application", "Parental Control", "Parental control - Show kid profile", new String[]{profile.getProfileName(), String.valueOf(profile.getAge()), String.valueOf(assignedDevices.size()), buildTimeBlocksParam(profile.getWebTimes()), String.valueOf(blockedDomains) + "|" + String.valueOf(allowedDomains), String.valueOf(blockedCategories) + "|" + String.valueOf(allowedCategories)}, null, null, routerId, trackingParams);
        }
    }

    @Override
    public void onUnassign(final int position) {
        showAlertDialog(getString(R.string.remove_device), getString(R.string.remove_device_msg), getString(R.string.cancel), getString(R.string.remove), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showProgressDialog();
                        shgManager.profiles.unassignDevice(profile, assignedDevices.get(position), new ApiRequest
                                .ResultListener() {
                            @Override
                            public void onSuccess() {
                                if (wasDestroyed()) {
                                    return;
                                }
                                hideProgressDialog();
                                assignedDevices.remove(position);
                                cardRecyclerView.getAdapter().notifyDataSetChanged();
                                ScoreTracker.getInstance().checkScoreChange();
                            }

                            @Override
                            public void onFailure(SdkException error) {
                                if (wasDestroyed()) {
                                    return;
                                }
                                showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
                            }
                        });
                    }
                }
        );
    }


    /**
     * Takes a View so it can be bound as a layout click handler; it opens device assignment for
     * this profile and router.
     */
    public void assignDevice(View view) {
        DeviceAssignmentActivity.start(this, profileId, routerId);
    }

    @Override
    public void onDelete(final int position) {
        showProgressDialog();
        TimeRule currentTimeRule = timeBlockAdapter.getTimeBlock(position);
        profile.removeWebTime(currentTimeRule, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                timeBlockAdapter.notifyDataSetChanged();
                hideProgressDialog();
                ScoreTracker.getInstance().checkScoreChange();
            }

            @Override
            public void onFailure(SdkException error) {
                if (wasDestroyed()) {
                    return;
                }
                showErrorMessage(error, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }


    /**
     * Asks for confirmation, then deletes the profile on the router. On success, it returns
     * RESULT_OK with an ID extra to the caller and finishes; a failure leaves the screen open with
     * an error.
     */
    public void deleteProfile(View view) {
        showAlertDialog(getString(R.string.remove_profile), getString(R.string.delete_profile_msg), getString(R.string.cancel), getString(R.string.delete), false, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressDialog();
                shgManager.profiles.deleteProfile(profile, new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        if (wasDestroyed()) {
                            return;
                        }

                        setResult(RESULT_OK, new Intent().putExtra("ID", ""));
                        finish();
                        hideProgressDialog();
                        ScoreTracker.getInstance().checkScoreChange();
                    }

                    @Override
                    public void onFailure(SdkException error) {
                        if (wasDestroyed()) {
                            return;
                        }
                        showErrorMessage(error, null, getString(R.string.msg_fail2), false, false);
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            final Rect nameRect = new Rect();
            nameEditText.getGlobalVisibleRect(nameRect);
            final Rect ageRect = new Rect();
            ageEditText.getGlobalVisibleRect(ageRect);
            if (nameRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                if (!nameEditText.isCursorVisible()) {
                    if (editing) {
                        saveProfileEdits();
                    }

                    nameEditText.requestFocus();
                    nameEditText.setCursorVisible(true);
                    nameEditText.setCompoundDrawables(null, null, null, null);
                    showKeyboard(nameEditText);
                    editing = true;
                }
            } else if (ageRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                if (!ageEditText.isCursorVisible()) {
                    if (editing) {
                        saveProfileEdits();
                    }
                    ageEditText.requestFocus();
                    ageEditText.setCursorVisible(true);
                    ageEditText.setCompoundDrawables(null, null, null, null);
                    showKeyboard(ageEditText);
                    editing = true;
                    coppaAccepted = false;
                }
            } else if (editing) {
                saveProfileEdits();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void goBack(View view) {
        finish();
    }

    public void launchAddTimeBlock(View view) {
        // Opens the add-time-block screen with the profile id, profile name and router id.
        AddInternetTimeBlockActivity.launch(this, profileId, profile.getProfileName(), routerId);
    }

    public void launchInternetTimeInfo(View view) {
        startActivity(new Intent(this, InternetTimeInfoActivity.class).putExtra("routerId", routerId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                loadAssignedDevices();
                cardRecyclerView.getAdapter().notifyDataSetChanged();
            } else if (requestCode == 1001) {
                timeBlockAdapter.notifyDataSetChanged();
            } else if (requestCode == 9) {
                coppaAccepted = true;
                saveProfileEdits();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == 9) {
                coppaAccepted = false;
                ageEditText.setText(String.valueOf(profile.getAge()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        router = RouterManager.getInstance().getRouterById(routerId);
        profileId = getIntent().getStringExtra("profile_id");
        shgManager = SHGApplication.getRouterSession(routerId);
        if (shgManager == null) {
            finish();
            return;
        }
        if (shgManager.profiles == null || shgManager.profiles.findProfileById(profileId) == null) {
            showProgressDialog();
            shgManager.clear();
            loadRouterData(new DataCache.FetchCallback() {
                @Override
                public void onResult(DataCache.Result result) {
                    hideProgressDialog();
                    if (wasDestroyed()) {
                        return;
                    }
                    if (result != null) {
                        finish();
                    } else {
                        bindProfile();
                    }

                }
            });
        } else {
            bindProfile();
        }
        // Adds the profile id to the extra parameters sent with the analytics event.
        trackingParams.put("profileId", profileId);
        if (shgManager.profiles != null) {
            profile = shgManager.profiles.findProfileById(profileId);
        }
        final ImageView profileIcon = findViewById(R.id.iv_profiles);

        final AppBarLayout appbar = findViewById(R.id.appbar);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fades the avatar as the app bar collapses: with a scroll range of 200, an offset
                // of -100 gives alpha 0.5 and icon opacity 0.5, and -200 hides the icon fully.
                float alpha = Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
                profileIcon.setAlpha(1 - alpha);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the timezone and both rule counts only when isRouterReady is true. The counts
        // come from rules already held by the profile, so no request is made here.
        if (DeviceUtils2.isRouterReady(routerId)){
            updateTimezone();
            updateCategoryCounts();
            updateDomainCounts();
        }
    }
}
