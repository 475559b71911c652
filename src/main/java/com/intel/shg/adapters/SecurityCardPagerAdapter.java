/*
 * Pages through security tip cards in a ViewPager hosted by SecurityScoreActivity. Each Card is
 * wrapped in a SecurityCard. A wrapper with a null card acts as the placeholder welcome card, of
 * type NONE, which addPlaceholderCard puts first in left-to-right layouts and last in RTL.
 * instantiateItem builds each page: a header and image chosen by type, a description trimmed to
 * whole lines, a primary button, a "learn more" link to SecurityCardDetailActivity, and an
 * optional secondary action. When a card action reports a result, the adapter opens the target
 * device screen, sets refreshOnRestart on the activity, and asks the activity to remove the card
 * at that page's position. Analytics events for shown, set-up and skipped cards carry the current
 * score from ScoreTracker.
 */
package com.intel.shg.adapters;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.SecurityCardDetailActivity;
import com.intel.shg.activities.SecurityScoreActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.Card;
import com.zenrivio.shp.router.Card.CardType;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.NotificationAction.ActionCallback;
import com.zenrivio.shp.router.NotificationAction.ActionType;
import com.zenrivio.shp.router.NotificationAction.TargetType;

import java.util.ArrayList;

public class SecurityCardPagerAdapter extends PagerAdapter {
    private SecurityScoreActivity activity;
    /**
     * Positions in this list are pager positions, and they include the placeholder when one has
     * been added.
     */
    public ArrayList<SecurityCard> cards;
    private LayoutInflater inflater;
    private String routerId;

    public SecurityCardPagerAdapter(SecurityScoreActivity activity, ArrayList<Card> cards, String routerId) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // The adapter keeps its own list of wrappers, so removeCard and addPlaceholderCard change
        // this list and not the one passed in.
        this.cards = new ArrayList();
        for (Card card : cards) {
            this.cards.add(new SecurityCard(card));
        }
        this.routerId = routerId;
    }

    /**
     * Only the three parental-control types log a show event. Every other type returns without
     * logging.
     */
    private void logShowEvent(CardType type) {
        switch (type) {
            case PARENTAL_CONTROL:
                AnalyticsReporter.trackEvent(this.activity, "parental_control_card_show", "Application", "Parental Control", "Parental control card - Show", new String[]{"Parental control card - Show", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                return;
            case ASSIGNMENTS:
                AnalyticsReporter.trackEvent(this.activity, "parental_controls_card_assign_devices_show", "Application", "Parental Control", "Parental Controls card - Assign devices show", new String[]{"Parental Controls card - Assign devices show", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                return;
            case WEBTIME:
                AnalyticsReporter.trackEvent(this.activity, "parental_controls_card_time_controls_load", "Application", "Parental Control", "Parental Controls card - Time controls load", new String[]{"Parental Controls card - Time controls load", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                return;
            default:
                return;
        }
    }

    /**
     * IDENTIFY_DEVICES and PARENTAL_CONTROL break out of the switch so that a screen view is
     * tracked as well. ASSIGNMENTS and WEBTIME return after their event alone, and other types log
     * nothing.
     */
    private void logSetupEvent(CardType type) {
        String screenName;
        switch (type) {
            case IDENTIFY_DEVICES:
                screenName = "Filtered device list";
                AnalyticsReporter.trackEvent(this.activity, "who_is_who_card_identify_now", "Application", "Security tips", "Who is who card - Identify now", new String[]{"Who is who card - Identify now", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                break;
            case PARENTAL_CONTROL:
                screenName = "Filtered profile list";
                AnalyticsReporter.trackEvent(this.activity, "parental_control_card_set_up", "Application", "Parental Control", "Parental Control Card - Set up", new String[]{"Parental Control Card - Set up", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                break;
            case ASSIGNMENTS:
                AnalyticsReporter.trackEvent(this.activity, "parental_controls_card_assign_devices", "Application", "Parental Control", "Parental Controls card - Assign devices", new String[]{"Parental Controls card - Assign devices", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                return;
            case WEBTIME:
                AnalyticsReporter.trackEvent(this.activity, "parental_controls_card_time_controls_setup", "Application", "Parental Control", "Parental Controls card - Time controls setup", new String[]{"Parental Controls card - Time controls setup", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                return;
            default:
                return;
        }
        // Reached only by the two cases that break, so screenName is always assigned here.
        AnalyticsReporter.trackScreen(screenName, null, null, null, this.routerId);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that no existing page keeps its place. Every
        // notifyDataSetChanged therefore destroys and rebuilds all live pages, which refreshes the
        // positions the click listeners captured.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view;
        if (this.cards.isEmpty()) {
            // With no cards, the caught-up layout is added to the pager without any bindings.
            view = this.inflater.inflate(R.layout.layout_caught_up_card, container, false);
            ((ViewPager) container).addView(view, 0);
        } else {
            view = this.inflater.inflate(R.layout.layout_security_card, container, false);
            ((ViewPager) container).addView(view, 0);
            view.setTag(Integer.valueOf(position));
            final SecurityCard securityCard = this.cards.get(position);
            final Card card = securityCard.card;
            final Button btnAction = view.findViewById(R.id.btn_resolve);
            int imageId;
            TextView textView = view.findViewById(R.id.headerTv);
            final TextView tvDescription = view.findViewById(R.id.tv_description);
            final TextView learnMore = view.findViewById(R.id.tv_learn_more);
            final TextView secondAction = view.findViewById(R.id.tv_secondary_action);
            ImageView imageView = view.findViewById(R.id.imageView);
            // All three parental-control types share one header and image. The default branch
            // covers NONE, the placeholder, and any type not listed.
            switch (securityCard.getCardType()) {
                case PARENTAL_CONTROL:
                case WEBTIME:
                case ASSIGNMENTS:
                    textView.setText(this.activity.getString(R.string.parental_control));
                    imageId = R.drawable.card_parent;
                    imageView.setImageResource(imageId);
                    // Logged each time this page is instantiated, which can happen more than once
                    // for the same card as pages are rebuilt.
                    logShowEvent(securityCard.getCardType());
                    break;
                case WALKTHROUGH:
                    textView.setText(this.activity.getString(R.string.explore_app));
                    imageId = R.drawable.card_explore;
                    imageView.setImageResource(imageId);
                    break;
                case IDENTIFY_DEVICES:
                    textView.setText(this.activity.getString(R.string.identify_device));
                    imageId = R.drawable.card_devices;
                    imageView.setImageResource(imageId);
                    AnalyticsReporter.trackEvent(this.activity, "who_is_who_card_show", "Application", "Security tips", "Who is who card - Show", new String[]{"Who is who card - Show", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, this.routerId);
                    break;
                default:
                    textView.setText(this.activity.getString(R.string.welcome_card_title));
                    imageId = R.drawable.card_gateway;
                    imageView.setImageResource(imageId);
                    break;
            }
            // For the placeholder, getDescription supplies the welcome text. Either way the string
            // is rendered as HTML.
            tvDescription.setText(Html.fromHtml(this.cards.get(position).getDescription()));
            ViewTreeObserver observer = tvDescription.getViewTreeObserver();
            // The view's height is known only after layout, so the fitting runs in a global layout
            // callback.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the callback runs once, even though setLines below triggers
                    // another layout pass.
                    tvDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Trim the description to whole lines; if none fit, move "learn more" under the header.
                    int lineHeight = tvDescription.getLineHeight();
                    // Whole lines that fit the laid-out height, truncated. For example, a height
                    // of 100 px with a 30 px line height gives 3.33, so 3 lines. A height of 20 px
                    // gives 0.
                    int linesToFit = (int) (((float) tvDescription.getHeight()) / ((float) lineHeight));
                    if (linesToFit < 1) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) learnMore.getLayoutParams();
                        // "Learn more" sits under the header when no description line fits.
                        params.addRule(RelativeLayout.BELOW, R.id.headerTv);
                        params.bottomMargin = 0;
                        learnMore.setLayoutParams(params);
                    }
                    // Only resets the line count when it differs from what fits, which avoids a
                    // needless relayout.
                    if (tvDescription.getLineCount() != linesToFit) {
                        tvDescription.setLines(linesToFit);
                    }
                }
            });
            // The placeholder's button reads "got it". A real card without a primary action keeps
            // whatever text the layout defines.
            if (card == null) {
                btnAction.setText(this.activity.getString(R.string.got_it));
            } else if (card.getPrimaryAction() != null) {
                btnAction.setText(card.getPrimaryAction().getTitle());
            }
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The placeholder card has no details, so it is left out of the detail index.
                    int cardPosition = position;
                    // Looks at the start of the list, where addPlaceholderCard puts the placeholder
                    // in left-to-right layouts. In RTL it is last, so no card index shifts.
                    if (!DeviceUtils2.isRtl() && cards.get(0).card == null) {
                        cardPosition--;
                    }
                    // Request code 66 carries the adjusted card index under "card_key" plus the
                    // router id.
                    Intent intent = new Intent(activity, SecurityCardDetailActivity.class).putExtra("card_key", cardPosition).putExtra("routerId", routerId);
                    // On Lollipop and later, the page view is the shared element named "card" for
                    // the transition. Older versions start the activity without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.startActivityForResult(intent, 66, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "card").toBundle());
                    } else {
                        activity.startActivityForResult(intent, 66);
                    }
                    AnalyticsReporter.trackScreen("Card details", null, null, null, routerId);
                }
            });
            // Hidden for the placeholder and for cards with a null or empty description, since
            // there is nothing more to show.
            if (card == null || TextUtils.isEmpty(card.getDescription())) {
                learnMore.setVisibility(View.GONE);
            } else {
                learnMore.setVisibility(View.VISIBLE);
            }
            if (card == null || card.getSecondaryAction() == null) {
                // INVISIBLE keeps the secondary action's space in the layout, unlike the GONE used
                // for "learn more".
                secondAction.setVisibility(View.INVISIBLE);
            } else {
                secondAction.setVisibility(View.VISIBLE);
                secondAction.setText(card.getSecondaryAction().getTitle());
                secondAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action is read again at click time rather than captured when the
                        // page was built.
                        NotificationAction action = card.getSecondaryAction();
                        if (action != null) {
                            action.execute(new ActionCallback() {
                                @Override
                                public void onError(SdkException error) {
                                }

                                @Override
                                public void onResult(boolean success, TargetType target, ActionType action, ArrayList<String> targetIds) {
                                    DeviceUtils2.openDeviceScreen(activity, target, action, targetIds, routerId);
                                    activity.refreshOnRestart = true;
                                    // position is the value captured when this page was
                                    // instantiated.
                                    activity.removeCardAt(position);
                                }
                            });
                        }
                        // The skip events are logged as soon as the click happens, without waiting
                        // for the action's result.
                        if (card.getType() == CardType.IDENTIFY_DEVICES) {
                            AnalyticsReporter.trackEvent(activity, "who_is_who_card_skip", "Application", "Security tips", "Who is who card - Skip", new String[]{"Who is who card - Skip", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, routerId);
                        }
                        if (card.getType() == CardType.PARENTAL_CONTROL) {
                            AnalyticsReporter.trackEvent(activity, "parental_control_card_skip", "Application", "Parental Control", "Parental control card - Skip", new String[]{"Parental control card - Skip", String.valueOf(ScoreTracker.getInstance().getScores().getScore())}, "Security tips", null, routerId);
                        }
                    }
                });
            }
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeat taps cannot start the action twice. Only the
                    // error callback turns it back on.
                    btnAction.setEnabled(false);
                    // Only the placeholder is dismissed locally and calls AppPrefs.hideCard. Every
                    // other type with a primary action runs it and logs its setup event.
                    if (securityCard.getCardType() != CardType.NONE) {
                        if (card.getPrimaryAction() == null) {
                            return;
                        }
                        card.getPrimaryAction().execute(new ActionCallback() {
                            @Override
                            public void onError(SdkException error) {
                                btnAction.setEnabled(true);
                            }

                            @Override
                            public void onResult(boolean success, TargetType target, ActionType action, ArrayList<String> targetIds) {
                                DeviceUtils2.openDeviceScreen(activity, target, action, targetIds, routerId);
                                activity.refreshOnRestart = true;
                                activity.removeCardAt(position);
                            }
                        });
                        // The setup event is logged right after the action starts, not after its
                        // result arrives.
                        logSetupEvent(card.getType());
                        return;
                    }
                    // The placeholder path removes the card through the activity and records the
                    // dismissal with AppPrefs.hideCard.
                    activity.removeCardAt(position);
                    AppPrefs.hideCard(activity);
                }
            });
        }
        return view;
    }

    public void removeCard(int position) {
        // Later cards shift down one index. Pages are rebuilt on the next notifyDataSetChanged
        // because getItemPosition returns POSITION_NONE.
        this.cards.remove(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public int getCount() {
        return this.cards.size();
    }

    /**
     * The placeholder's position must match the check in the "learn more" handler, which assumes
     * index 0 in left-to-right layouts.
     */
    public void addPlaceholderCard() {
        SecurityCard placeholderCard = new SecurityCard(null);
        if (DeviceUtils2.isRtl()) {
            // Adding at index size appends, so in RTL the placeholder is the last page.
            this.cards.add(this.cards.size(), placeholderCard);
        } else {
            this.cards.add(0, placeholderCard);
        }
    }

    /**
     * Wraps a Card that may be null. A null card marks the placeholder, and each getter falls back
     * for that case.
     */
    public class SecurityCard {
        Card card;

        public SecurityCard(Card carddd) {
            this.card = carddd;
        }

        public CardType getCardType() {
            return this.card != null ? this.card.getType() : CardType.NONE;
        }

        public int getCardOrder() {
            // The card's score, or 0 for the placeholder.
            return this.card != null ? this.card.getScore() : 0;
        }

        public String getDescription() {
            // The placeholder shows the app's welcome description string.
            return this.card != null ? this.card.getDescription() : SecurityCardPagerAdapter.this.activity.getString(R.string.welcome_desc);
        }
    }
}
