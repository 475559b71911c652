/*
 * Shows a security score gauge above a swipeable pager of security cards for routerId. onCreate
 * snapshots the cached score into the gauge listener and loads the score if the cached value is
 * -2. It loads the cards either at once or after the shared-element enter transition ends.
 * loadCards sorts the cards, drops one walkthrough card, builds the adapter on the first load and
 * syncs the gauge to the selected card's order. onPageSelected keeps the gauge and the "caught up"
 * view in step with the current page. A card acted on in the detail screen is removed, and the
 * score reloads on the next restart.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.arris.securehomeplatform.R;
import com.intel.shg.adapters.SecurityCardPagerAdapter;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.NetworkUtils;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.views.DurationScroller;
import com.intel.shg.views.Gauges;
import com.intel.shg.views.SecurityCardCoachMark;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Card;
import com.zenrivio.shp.router.CardList;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SecurityScoreActivity extends BaseActivity implements ViewPager.OnPageChangeListener {


    Gauges scoreGauge;
    Animation fadeIn;


    private ViewPager cardPager;
    /**
     * Index of the selected page. It is saved in onPageSelected and clamped to the adapter count
     * before use in the load callbacks.
     */
    private int currentPosition;
    private CardList cardList;
    /**
     * RouterConfig for routerId; the card list comes from it.
     */
    private RouterConfig cardRepository;
    private ScoreTracker scoreTracker;

    SecurityCardPagerAdapter cardAdapter;
    Gauges.LevelAnimationListener gaugeListener;

    /**
     * Score values read from ScoreTracker in onCreate and passed to the gauge listener.
     */
    int initialScore;
    int initialRedLimit;
    int initialGreenLimit;
    int initialMaxValue;

    /**
     * Set when a card is removed after the detail screen; onRestart reloads the score once and
     * then clears it.
     */
    public boolean refreshOnRestart;

    private void loadCards() {

        // The list is emptied only when there is a network; offline, the cards already held stay
        // in place during the load.
        if (NetworkUtils.isNetworkAvailable(this)) {
            cardList.getCards().clear();
        }
        showProgressDialog();
        cardList.load(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (wasDestroyed()) return;
                // Sorts by score, descending in LTR and ascending in RTL, so the highest score
                // sits at the reading start. For example, scores 5, 9, 2 become 9, 5, 2 in LTR and
                // 2, 5, 9 in RTL.
                Collections.sort(cardList.getCards(), new Comparator() {
                    public int compareCards(Card c1, Card c2) {
                        if (DeviceUtils2.isRtl()) {
                            return c1.getScore() - c2.getScore();
                        } else {
                            return c2.getScore() - c1.getScore();
                        }
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareCards((Card) lhs, (Card) rhs);
                    }
                });
                hideProgressDialog();

                // This branch runs on the first successful load only; later loads just refresh the
                // existing adapter.
                if (cardAdapter == null) {
                    if (DeviceUtils2.isRtl()) {
                        // In RTL the start position is the card count, one past the last index, so
                        // the clamp against getCount() further down puts it on the last page.
                        currentPosition = cardList.getCards().size();
                    }

                    // Only the first WALKTHROUGH card is removed, and only before the adapter is
                    // built.
                    Iterator<Card> iterator = cardList.getCards().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getType() == Card.CardType.WALKTHROUGH) {
                            iterator.remove();
                            break;
                        }
                    }

                    cardAdapter = new SecurityCardPagerAdapter(SecurityScoreActivity.this, cardList.getCards(),routerId);
                    // When the show-card preference is set, a placeholder card is added and the
                    // gauge sync below is skipped.
                    if (AppPrefs.isShowCard(SecurityScoreActivity.this))
                        cardAdapter.addPlaceholderCard();
                    // configurePager runs before setAdapter, and attachPagerScroller runs after
                    // it, so the position and gauge sync act on a filled adapter.
                    configurePager();
                    cardPager.setAdapter(cardAdapter);
                    attachPagerScroller();
                } else {
                    cardAdapter.notifyDataSetChanged();
                    // After a reload the list can be empty. In that case the pager hides, the
                    // caught-up view shows, the gauge goes to 0, and the coach mark step is
                    // skipped.
                    if (cardAdapter.cards.isEmpty()) {
                        cardPager.setVisibility(View.GONE);
                        findViewById(R.id.rl_caught_up).setVisibility(View.VISIBLE);
                        gaugeListener.setValue(0);
                        return;
                    }
                }

                if (!AppPrefs.isShowCard(SecurityScoreActivity.this) && !cardAdapter.cards.isEmpty()) {
                    scoreGauge.startAnimation(fadeIn);
                    // Clamps to the last page. For example, with 4 pages and position 6, the
                    // position becomes 3 before the gauge reads that card's order.
                    if (currentPosition >= cardAdapter.getCount()) {
                        currentPosition = cardAdapter.getCount() - 1;
                    }
                    cardPager.setCurrentItem(currentPosition);
                    gaugeListener.setValue(cardAdapter.cards.get(currentPosition).getCardOrder());
                }

                // One second later, a coach mark is shown if the swipe hint has not been seen and
                // there is more than one card, or if the score hint has not been seen. The second
                // argument is true when exactly one card remains.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (wasDestroyed()) return;
                        if ((!AppPrefs.isSwipeCardCoachShown(SecurityScoreActivity.this) && cardAdapter != null && cardAdapter.cards.size() > 1)
                                || !AppPrefs.isSecurityScoreCoachShown(SecurityScoreActivity.this))
                            new SecurityCardCoachMark(SecurityScoreActivity.this).showCoachMark(findViewById(R.id.securityScorlActivityRl),
                                    (cardAdapter.cards.size() == 1) ? true : false);
                    }
                }, 1000);
            }

            @Override
            public void onFailure(SdkException error) {

                // The scroller is still attached on failure, so the pager gets the custom scroller
                // and the saved position. An error message appears only for a non-null error.
                attachPagerScroller();

                if (error != null) {
                    showErrorMessage(error, null, getResources().getString(R.string.failed_to_load_card), true, false);
                }
            }
        });
    }

    /**
     * Replaces the ViewPager field "mScroller" by reflection with a DurationScroller built with 200. If
     * anything throws, it is logged and the position and gauge sync in the same block is skipped
     * too.
     */
    private void attachPagerScroller() {
        DurationScroller scroller = new DurationScroller(this, new AccelerateDecelerateInterpolator(), 200);
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(cardPager, scroller);

            cardPager.setCurrentItem(currentPosition);
            onPageSelected(currentPosition);
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        }
    }

    private void configurePager() {
        // Turning off clipToPadding with 30 dp of side padding lets the neighbouring cards show at
        // the edges, with 10 dp between pages. Registering this activity makes swipes call
        // onPageSelected.
        cardPager.setClipToPadding(false);
        cardPager.setPadding((int) DeviceUtils2.dpToPx(this, 30), 0, (int) DeviceUtils2.dpToPx(this, 30), 0);
        cardPager.setPageMargin((int) DeviceUtils2.dpToPx(this, 10));
        cardPager.addOnPageChangeListener(this);
    }

    private void loadScore() {
        showProgressDialog();
        scoreTracker.load(routerId,new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {

                hideProgressDialog();

                // The gauge takes the score as its value, the low count as its red limit, the
                // medium count as its green limit and the max score as its maximum.
                gaugeListener.value = scoreTracker.getScores().getScore();
                scoreGauge.redLimit = scoreTracker.getScores().getLowCount();
                scoreGauge.greenLimit = scoreTracker.getScores().getMediumCount();
                scoreGauge.maxValue = scoreTracker.getScores().getMaxScore();

                // Same sync as in loadCards. The null check matters because the score can arrive
                // before the cards have built the adapter.
                if (!AppPrefs.isShowCard(SecurityScoreActivity.this) && cardAdapter != null && !cardAdapter.cards.isEmpty()) {
                    scoreGauge.startAnimation(fadeIn);
                    if (currentPosition >= cardAdapter.getCount()) {
                        currentPosition = cardAdapter.getCount() - 1;
                    }
                    cardPager.setCurrentItem(currentPosition);
                    gaugeListener.setValue(cardAdapter.cards.get(currentPosition).getCardOrder());
                }

            }

            @Override
            public void onFailure(SdkException error) {
                if (error != null) {
                    showErrorMessage(error, null, getResources().getString(R.string.failed_to_load_score), false, false);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
        if (cardAdapter.cards.isEmpty()) {
            cardPager.setVisibility(View.GONE);
            findViewById(R.id.rl_caught_up).setVisibility(View.VISIBLE);
            gaugeListener.setValue(0);
            return;
        } else {
            cardPager.setVisibility(View.VISIBLE);
            findViewById(R.id.rl_caught_up).setVisibility(View.GONE);
        }

        // Card orders below 1 show as 0 on the gauge. For example, an order of -1 shows 0 and an
        // order of 3 shows 3.
        if (cardAdapter.cards.get(position).getCardOrder() < 1)
            gaugeListener.setValue(0);
        else
            gaugeListener.setValue(cardAdapter.cards.get(position).getCardOrder());
        // Updated only for a non-empty list, so an empty list keeps the last position.
        currentPosition = position;
    }

    public void closeScoreActivity(View view) {
        onBackPressed();
    }

    /**
     * Indexes outside the adapter are ignored, and removal runs 100 ms later with the adapter
     * reset. Removing the last page moves to the one before: 3 cards and index 2 leave 2 and
     * select 1. Removing the only card selects 0, and onPageSelected(0) then shows the caught-up view.
     */
    public void removeCardAt(final int index) {
        if (index >= 0) {
            if (index < cardAdapter.getCount()) {
                if (index < cardAdapter.getCount()) {
                    cardPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardAdapter.removeCard(index);
                            // The adapter is set again so the pager rebuilds its pages without the
                            // removed card.
                            cardPager.setAdapter(cardAdapter);
                            cardAdapter.notifyDataSetChanged();

                            int tempIndex = index;

                            if (index == cardAdapter.getCount()) {
                                if (index - 1 <= 0) {
                                    tempIndex = 0;
                                } else {
                                    tempIndex = index - 1;
                                }
                            }
                            cardPager.setCurrentItem(tempIndex, true);

                            onPageSelected(tempIndex);
                        }
                    }, 100);
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing card_key reads as 0, not -5, so it also counts as changed. The returned key is
        // not used otherwise: the card removed is the one at currentPosition.
        if (requestCode == 66 && resultCode == AppCompatActivity.RESULT_OK && data.getIntExtra("card_key", 0) != -5) {
            refreshOnRestart = true;
            removeCardAt(currentPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // Suppression is cleared on every exit path. Offline, finish() runs directly and skips
        // super.onBackPressed.
        ScoreTracker.getInstance().setSuppressed(false);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_score);

        boolean animationRequired = false;
        Bundle bundle = getIntent().getExtras();
        // The gauge animation flag defaults to false when there are no extras.
        if (bundle != null) {
            animationRequired = bundle.getBoolean("gauge_animation_required");
        }
        // All setup runs in one try block. Any exception is only logged, which leaves the screen
        // partly set up.
        try {
            cardRepository = RouterManager.getInstance().getRouterById(routerId);
            scoreTracker = ScoreTracker.getInstance();

            initialScore = scoreTracker.getScores().getScore();
            initialRedLimit = scoreTracker.getScores().getLowCount();
            initialGreenLimit = scoreTracker.getScores().getMediumCount();
            initialMaxValue = scoreTracker.getScores().getMaxScore();

            cardPager = findViewById(R.id.viewPagerContent);
            scoreGauge = findViewById(R.id.score_gauge);
            fadeIn = new AlphaAnimation(0, 1);
            // The listener starts from the snapshot values and is attached to fadeIn, so the gauge
            // animates whenever fadeIn starts on scoreGauge.
            gaugeListener = scoreGauge.new LevelAnimationListener(this, initialScore, initialRedLimit, initialGreenLimit, initialMaxValue, 0);
            fadeIn.setAnimationListener(gaugeListener);
            cardList = cardRepository.getCardList();
            // A cached score of -2 triggers a fresh score load alongside the card load.
            if (scoreTracker.getScores().getScore() == -2) {
                loadScore();
            }


            // On Lollipop and later, when the caller asked for the animation, cards load only
            // after the shared-element enter transition ends. The listener removes itself first,
            // so this load runs once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animationRequired) {

                getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        try {
                            getWindow().getSharedElementEnterTransition().removeListener(this);
                            loadCards();
                        } catch (Exception e) {
                            AppLogger.logDebug("Error in card animation: error = " + e.getMessage());
                        }
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
            } else {
                loadCards();
            }

        } catch (Exception e) {
            AppLogger.logDebug("Error in loading security card: err=" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        ScoreTracker.getInstance().setSuppressed(false);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (refreshOnRestart)
            loadScore();
        refreshOnRestart = false;
    }

    @Override
    protected void onResume() {
        if (DeviceUtils2.isRouterReady(routerId)) {
            // Suppression is switched on only while the router is ready; onBackPressed and
            // onDestroy switch it off.
            ScoreTracker.getInstance().setSuppressed(true);
        }
        super.onResume();
    }
}
