/*
 * Builds the voice-control setup screen for the current router. onCreateView reads the
 * subscription flags hasAlexa and hasGoogle, maps them to voiceType 3 for both, 1 for hasAlexa
 * only or 2 for hasGoogle only, and calls updateLayout. updateLayout sets texts, underlines,
 * visibility and margins for either a single-assistant layout or a combined one. onClick sends
 * connect taps to VoiceLinkStepsActivity with a voice type and command taps to the matching
 * command-tasks activity, always with routerId. Each view creation also reports an analytics event
 * and a screen view.
 */
package com.intel.shg.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.AlexaCommandTasksActivity;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.GoogleCommandTasksActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.activities.VoiceLinkStepsActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

public class VoiceSetupFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView from the hosting BaseActivity and sent as the "routerId" extra by every
     * launch from this screen.
     */
    String routerId;
    private TextView headingText, subHeading, titleText;
    private Button connectButton;
    private TextView voiceCommandsButton, alexaCommandsButton, googleCommandsButton;
    private LinearLayout buttonsLayout;
    private RelativeLayout buttonContainer;
    // 1 = Alexa, 2 = Google Home, 3 = both
    private int voiceType;
    /**
     * Both flags stay false when the router or its subscription is missing, which leaves voiceType
     * at 0.
     */
    private boolean hasAlexa, hasGoogle;

    public static VoiceSetupFragment newInstance(){
        return new VoiceSetupFragment();
    }

    /**
     * The voiceType argument is passed on unchanged as the "voiceType" extra, so the link-steps
     * screen shows steps for that assistant.
     */
    private void openVoiceLinkSteps(int voiceType) {
        Intent intentConnect = new Intent(getContext(), VoiceLinkStepsActivity.class);
        intentConnect.putExtra("voiceType", voiceType);
        intentConnect.putExtra("routerId", routerId);
        getActivity().startActivity(intentConnect);
    }

    private void updateLayout() {
        // With voiceType 0 the default branch runs, and the screen keeps the texts and visibility
        // from the inflated layout.
        switch (voiceType) {
            case 1:
                // Each of these format strings has one placeholder that receives the assistant's
                // display name resource.
                connectButton.setText(String.format(getString(R.string.how_to_connect_voice), getString(R.string.alexa)));
                voiceCommandsButton.setText(String.format(getString(R.string.voice_control_commands), getString(R.string.alexa)));
                titleText.setText(String.format(getString(R.string.secure_home_with_shp_voice_control), getString(R.string.alexa)));
                // setPaintFlags adds UNDERLINE_TEXT_FLAG to the flags the view already has.
                voiceCommandsButton.setPaintFlags(voiceCommandsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Only the single-assistant layouts adjust the heading margins; the combined
                // layout keeps the layout's own margins.
                applyLayoutPadding();
                break;
            case 2:
                connectButton.setText(String.format(getString(R.string.how_to_connect_voice), getString(R.string.google_home)));
                voiceCommandsButton.setText(String.format(getString(R.string.voice_control_commands), getString(R.string.google_home)));
                titleText.setText(String.format(getString(R.string.secure_home_with_shp_voice_control), getString(R.string.google_home)));
                voiceCommandsButton.setPaintFlags(voiceCommandsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                applyLayoutPadding();
                break;
            // The combined layout hides the subheading and the single connect/command container
            // and shows a row with one command button per assistant.
            case 3:
                subHeading.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);

                alexaCommandsButton.setText(String.format(getString(R.string.voice_control_commands), getString(R.string.alexa)));
                googleCommandsButton.setText(String.format(getString(R.string.voice_control_commands), getString(R.string.google_home)));
                titleText.setText(String.format(getString(R.string.secure_home_with_shp_voice_control), getString(R.string.voice_assistant)));

                alexaCommandsButton.setPaintFlags(alexaCommandsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                googleCommandsButton.setPaintFlags(googleCommandsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonContainer.setVisibility(View.GONE);

                // The combined layout is the only one that changes the heading text.
                headingText.setText(R.string.voice_control_description);
                break;
            default:
                break;
        }
        }

    private void applyLayoutPadding() {
        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int topPadding = (int) getContext().getResources().getDimension(R.dimen.top_padding);
        int padding = (int) getContext().getResources().getDimension(R.dimen.voice_task_screen_padding);
        // The cast requires the heading's parent to give it MarginLayoutParams; other params would
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                headingText.getLayoutParams();
        // Left, right and bottom share one margin value; the top margin uses its own dimension.
        layoutParams.setMargins(padding, topPadding, padding, padding);
        headingText.setLayoutParams(layoutParams);
    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Connect taps and the menu tap act directly and leave intent null; command taps only
        // choose the activity, which is then started below.
        switch (v.getId()) {
            case R.id.alexaCnctBtn:
                openVoiceLinkSteps(1);
                break;
            case R.id.alexaCmndBtn:
                intent = new Intent(getContext(), AlexaCommandTasksActivity.class);
                break;
            case R.id.googleCnctBtn:
                openVoiceLinkSteps(2);
                break;
            case R.id.googleCmndBtn:
                intent = new Intent(getContext(), GoogleCommandTasksActivity.class);
                break;
            case R.id.burgerIcn:
                ((MainActivity) getActivity()).toggleMenu();
                break;
            case R.id.howToCnctBtn:
                // Uses the screen's voiceType, which is 1 or 2 in the single-assistant layouts.
                openVoiceLinkSteps(voiceType);
                break;
            case R.id.voiceCmndBtn:
                // Only voiceType 2 leads to GoogleCommandTasksActivity; 1, 3 and 0 all open
                // AlexaCommandTasksActivity.
                if (voiceType == 2) {
                    intent = new Intent(getContext(), GoogleCommandTasksActivity.class);
                    break;
                }
                intent = new Intent(getContext(), AlexaCommandTasksActivity.class);
                break;
        }
        // A null intent means the tap was already handled in the switch or matched no case.
        if (intent != null) {
            intent.putExtra("routerId", routerId);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_voice_setup, container, false);

        routerId = ((BaseActivity) getActivity()).getRouterId();

        headingText = view.findViewById(R.id.tv_heading);
        connectButton = view.findViewById(R.id.howToCnctBtn);
        voiceCommandsButton =  view.findViewById(R.id.voiceCmndBtn);
        alexaCommandsButton =  view.findViewById(R.id.alexaCmndBtn);
        googleCommandsButton =  view.findViewById(R.id.googleCmndBtn);
        subHeading = view.findViewById(R.id.tv_sub_heading);
        buttonsLayout = view.findViewById(R.id.buttonsLayout);
        buttonContainer = view.findViewById(R.id.btn_view);
        titleText = view.findViewById(R.id.voice_title);

        view.findViewById(R.id.alexaCnctBtn).setOnClickListener(this);
        view.findViewById(R.id.googleCnctBtn).setOnClickListener(this);

        RouterConfig routerConfig = RouterManager.getInstance().getRouterById(routerId);
        // Either lookup may yield null, so the flags are read only when both objects exist.
        if (routerConfig != null) {
            Subscription subscription = routerConfig.getSubscription();
            if (subscription != null) {
                hasAlexa = subscription.isVoiceCommand();
                hasGoogle = subscription.isVoiceGoogle();
            }
        }

        // Both flags are checked first; otherwise the single-flag branches would hide the combined
        // case.
        if (hasAlexa && hasGoogle) {
            voiceType = 3;
        } else if (hasAlexa) {
            voiceType = 1;
        } else if (hasGoogle) {
            voiceType = 2;
        }

        // Must run after the views are found and voiceType is set, because updateLayout writes to
        // those fields.
        updateLayout();

        view.findViewById(R.id.burgerIcn).setOnClickListener(this);
        connectButton.setOnClickListener(this);
        voiceCommandsButton.setOnClickListener(this);
        alexaCommandsButton.setOnClickListener(this);
        googleCommandsButton.setOnClickListener(this);

        // Reported on every view creation, so recreating the view logs the event again.
        AnalyticsReporter.trackEvent(getContext(), "voice_control_set_up",
                "Application", "Voice Control UI", "Voice Control Set up",
                null, "Voice Control Set up", null, routerId);
        AnalyticsReporter.trackScreen("Voice Control Set up", "Application", null, null, routerId);
        return view;
    }
}
