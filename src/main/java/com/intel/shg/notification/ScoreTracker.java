/*
 * Keeps one cached SecurityScore for the router last passed to load. load picks that router and
 * fetches only when nothing usable is cached. checkScoreChange reloads the score and, if it moved,
 * either broadcasts ACTION_SCORE_CHANGED or, when suppressed and the score rose, clears the flag
 * and opens the score dialog. load must run first, since getScores and checkScoreChange read the
 * provider it sets.
 */
package com.intel.shg.notification;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.intel.shg.SHGApplication;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.SecurityScore;

/**
 * Tracks the scores of the network
 *
 */
public final class ScoreTracker {

  private static ScoreTracker instance;
  public static String ACTION_SCORE_CHANGED = "com.zenrivio.shp.SCORE_CHANGED";

  private SecurityScore scores;

  private RouterConfig provider;

  private boolean suppressed = false;
  private String routerId;

  private ScoreTracker() {
  }

  public static synchronized ScoreTracker getInstance() {
    if (instance == null) {
      instance = new ScoreTracker();
    }
    return instance;
  }

  /**
   * Assigns the score object in both callbacks, so a failed load is cached too; with no provider
   * it returns without calling the listener.
   */
  private void fetchScores(ApiRequest.ResultListener listener) {
    if (provider == null) {
      return;
    }

    final SecurityScore securityScore = provider.getSecurityScore();
    securityScore.load(new ApiRequest.ResultListener() {
      @Override
      public void onSuccess() {
        ScoreTracker.this.scores = securityScore;
        listener.onSuccess();
      }

      @Override
      public void onFailure(SdkException error) {
        ScoreTracker.this.scores = securityScore;
        listener.onFailure(error);
      }
    });
  }

  public void load(String deviceId, ApiRequest.ResultListener listener) {
    instance.routerId = deviceId;
    instance.provider = RouterManager.getInstance().getRouterById(instance.routerId);

    // Example: a cached 75 succeeds at once with no request, while a cached 0 or -2 triggers a
    // fetch.
    if (scores == null || scores.getScore() == 0 || scores.getScore() == -2) {
      fetchScores(listener);
    } else {
      listener.onSuccess();
    }
  }

  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  /**
   * Scores are voided and will be fetched at next fetch call.
   */
  public void clear() {
    scores = null;
  }

  public SecurityScore getScores() {
    // Without a cache it returns the provider's score object without loading it.
    if (scores == null) {
      scores = provider.getSecurityScore();
    }
    return scores;
  }

  public void checkScoreChange() {
    final SecurityScore securityScore = provider.getSecurityScore();
    // Requires a cached score, from load or getScores. It is read before the load, which refills
    // the same router's score object.
    final int oldScore = ScoreTracker.this.scores.getScore();
    securityScore.load(new ApiRequest.ResultListener() {
      @Override
      public void onSuccess() {
        int newScore = securityScore.getScore();

        // Scores are ints, so this returns only when they are equal, e.g. 70 and 70, leaving the
        // cache untouched.
        if (Math.abs(newScore - oldScore) < 1) {
          return;
        }

        ScoreTracker.this.scores = securityScore;
        // Example: while suppressed, 60 rising to 72 opens the dialog once and unsuppresses; 72
        // falling to 60 broadcasts even while suppressed.
        if (!ScoreTracker.this.isSuppressed() || newScore <= oldScore) {
          LocalBroadcastManager.getInstance(SHGApplication.appContext)
              .sendBroadcast(new Intent(ACTION_SCORE_CHANGED));
        } else {
          ScoreTracker.this.suppressed = false;
          SHGApplication.showSecurityScoreDialog(routerId);
        }
      }

      @Override
      public void onFailure(SdkException error) {
      }
    });
  }

  public boolean isSuppressed() {
    return suppressed;
  }
}
