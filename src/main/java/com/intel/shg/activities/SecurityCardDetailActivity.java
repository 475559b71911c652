/*
 * Shows the detail screen of one security card, chosen by the "card_key" intent extra as an index
 * into the router's card list. bindCard sets the header, icon, HTML description and primary button
 * from the card type, and logs an analytics event for parental-control and identify-devices cards.
 * Either action button marks the result as changed, closes the screen and then runs the card
 * action. The action's result opens a device screen through DeviceUtils2 and records a
 * filtered-list screen view. finish() returns the card key when an action was started, or -5 when
 * none was, and SecurityScoreActivity treats any other value as a reason to drop the current card.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.Card;
import com.zenrivio.shp.router.CardList;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;

public class SecurityCardDetailActivity extends BaseActivity {

    /**
     * Set only when a card action is started, and read by finish() to choose which value goes back
     * in the result.
     */
    private boolean resultChanged;
    int cardKey;
    TextView headerText;
    Button actionButton;
    TextView descriptionText;
    ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_card);

        // The -1 default means the extra was missing, so the screen closes at once; finish() then
        // reports -5 because resultChanged is still false.
        cardKey = getIntent().getIntExtra("card_key", -1);
        if (cardKey == -1) {
            finish();
            return;
        }

        // Cleared here, before any button listener exists, so only a click can set it.
        resultChanged = false;
        RouterConfig config = RouterManager.getInstance().getRouterById(routerId);

        final CardList cardList = config.getCardList();
        // cardKey is a position in the list returned by getCards(), so it must match the
        // order the caller saw. A position past the end throws.
        final Card card = cardList.getCards().get(cardKey);
        headerText = findViewById(R.id.headerTv);
        actionButton = findViewById(R.id.btn_resolve);
        descriptionText = findViewById(R.id.tv_description);
        iconView = findViewById(R.id.imageView);

        final TextView lowerActionButton = findViewById(R.id.tv_secondary_action);

        final ImageView closeIv = findViewById(R.id.iv_close);
        // The close icon goes through onBackPressed, so it acts the same as the system back
        // button.
        closeIv.setVisibility(View.VISIBLE);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bindCard(card);

        final NotificationAction secondaryAction = card.getSecondaryAction();
        if (secondaryAction != null) {
            lowerActionButton.setVisibility(View.VISIBLE);
            lowerActionButton.setText(secondaryAction.getTitle());
            lowerActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is checked again at click time; if it is null now, nothing runs
                    // and resultChanged stays false.
                    if (card.getSecondaryAction() == null)
                        return;

                    // finish() runs before execute, so the result already holds the card key when
                    // the action starts. The callback still uses this activity as its context.
                    resultChanged = true;
                    finish();
                    card.getSecondaryAction()
                            .execute(new NotificationAction.ActionCallback() {
                                @Override
                                public void onResult(boolean bResult, NotificationAction.TargetType targetType, NotificationAction.ActionType actionType, ArrayList<String> list) {
                                    DeviceUtils2.openDeviceScreen(SecurityCardDetailActivity.this, targetType, actionType, list,routerId);
                                    if (targetType == NotificationAction.TargetType.PARENTAL_CONTROL) {
                                        AnalyticsReporter.trackScreen("Filtered profile list", null, null, null,routerId);
                                    }
                                    if (targetType == NotificationAction.TargetType.DEVICE_STORE &&
                                            actionType != NotificationAction.ActionType.NONE) {
                                        AnalyticsReporter.trackScreen("Filtered device list", null, null, null,routerId);
                                    }
                                }

                                // Errors are ignored: the screen is already closing and the result
                                // already reports the card as acted on.
                                @Override
                                public void onError(SdkException error) {
                                }
                            });
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the secondary action's space in the layout.
            lowerActionButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        // The result code is always RESULT_OK, so callers must read the extra. For example, with
        // cardKey 3 and an action started the extra is 3; otherwise it is -5.
        setResult(AppCompatActivity.RESULT_OK, resultChanged ? new Intent().putExtra("card_key", cardKey) : new Intent().putExtra("card_key", -5));
        super.finish();
    }

    /**
     * Fills the views from the card. The primary button keeps its layout text when the card has no
     * primary action. Analytics parameters are the event label plus the current score from
     * ScoreTracker, as a string.
     */
    private void bindCard(final Card card) {
        if (card.getPrimaryAction() != null)
            actionButton.setText(card.getPrimaryAction().getTitle());
        String[] paramsAnalyticsEvents = null;
        switch (card.getType()) {
            case PARENTAL_CONTROL:
            case WEBTIME:
            case ASSIGNMENTS:
                headerText.setText(getString(R.string.parental_control));
                iconView.setImageResource(R.drawable.card_parent);
                paramsAnalyticsEvents = new String[]{"Parental control card - Learn more", String.valueOf(ScoreTracker.getInstance().getScores().getScore())};
                AnalyticsReporter.trackEvent(getApplicationContext(), "parental_control_card_learn_more", "Application", "Security tips",
                        "Parental control card - Learn more", paramsAnalyticsEvents, "Card details", null,routerId);
                break;
            case IDENTIFY_DEVICES:
                headerText.setText(getString(R.string.identify_device));
                iconView.setImageResource(R.drawable.card_devices);
                paramsAnalyticsEvents = new String[]{"Who is who card - Learn more", String.valueOf(ScoreTracker.getInstance().getScores().getScore())};
                AnalyticsReporter.trackEvent(getApplicationContext(), "who_is_who_card_learn_more", "Application", "Security tips",
                        "Who is who card - Learn more", paramsAnalyticsEvents, "Card details", null,routerId);
                break;
            // Walkthrough cards and every other type log no analytics event.
            case WALKTHROUGH:
                headerText.setText(getString(R.string.explore_app));
                iconView.setImageResource(R.drawable.card_explore);
                break;
            default:
                headerText.setText(getString(R.string.welcome_card_title));
                iconView.setImageResource(R.drawable.card_gateway);
                break;
        }

        descriptionText.setText(Html.fromHtml(card.getDescription()));

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NONE cards only close the screen, even if they have a primary action.
                if (card.getType() == Card.CardType.NONE) {
                    onBackPressed();
                    return;
                }

                NotificationAction action = card.getPrimaryAction();
                if (action != null) {
                    resultChanged = true;
                    finish();

                    action.execute(new NotificationAction.ActionCallback() {
                        @Override
                        public void onResult(boolean bResult, NotificationAction.TargetType targetType, NotificationAction.ActionType actionType, ArrayList<String> list) {
                            DeviceUtils2.openDeviceScreen(SecurityCardDetailActivity.this, targetType, actionType, list,routerId);
                            if (targetType == NotificationAction.TargetType.PARENTAL_CONTROL) {
                                AnalyticsReporter.trackScreen("Filtered profile list", null, null, null,routerId);
                            }
                            if (targetType == NotificationAction.TargetType.DEVICE_STORE &&
                                    actionType != NotificationAction.ActionType.NONE) {
                                AnalyticsReporter.trackScreen("Filtered device list", null, null, null,routerId);
                            }
                        }

                        @Override
                        public void onError(SdkException error) {
                        }
                    });
                }
            }
        });

        // Removes any line limit so the whole description is shown.
        descriptionText.setMaxLines(Integer.MAX_VALUE);
        descriptionText.setMinLines(0);
    }
}
