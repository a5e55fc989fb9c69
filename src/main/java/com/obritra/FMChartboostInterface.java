/*
 * Declares what the activity calls on the Chartboost layer: lifecycle forwarding, caching
 * switches, and per-location caching, availability checks and display of interstitials and
 * rewarded videos. onBackPressed answers whether the ad consumed the back press; the activity then
 * skips its own back handling.
 */
package com.obritra;

import android.app.Activity;

/**
 * Chartboost ads: interstitials and rewarded videos, with the activity's lifecycle handed on.
 */
public interface FMChartboostInterface {
    void initIfNecessary();
    void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest);
    void setAutoCacheAds(boolean shouldCache);
    void onStart(Activity activity);
    void onResume(Activity activity);
    void onDestroy(Activity activity);
    void onStop(Activity activity);
    boolean onBackPressed();
    void onPause(Activity activity);
    boolean isAvailable();
    void cacheInterstitial(String location);
    boolean hasInterstitial(String location);
    void showInterstitial(String location);
    void cacheRewardedVideo(String location);
    boolean hasRewardedVideo(String location);
    void showRewardedVideo(String location);
}
