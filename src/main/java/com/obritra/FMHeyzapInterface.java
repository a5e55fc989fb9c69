/*
 * Declares the Heyzap layer's calls: setup, per-location caching, availability checks and display
 * of interstitials and rewarded videos, plus the offer wall. onBackPressed answers whether the ad
 * consumed the back press, so the activity can skip its own handling.
 */
package com.obritra;

/**
 * Heyzap ads: interstitials, rewarded videos and the offer wall.
 */
public interface FMHeyzapInterface {
    void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest);
    void initialize();
    void setAutoCacheAds(boolean shouldCache);
    void onDestroy();
    boolean onBackPressed();
    boolean isAvailable();
    void cacheInterstitial(String location);
    boolean hasInterstitial(String location);
    void showInterstitial(String location);
    void cacheRewardedVideo(String location);
    boolean hasRewardedVideo(String location);
    void showRewardedVideo(String location);
    void cacheOfferWall();
    boolean hasOfferWall();
    void checkPendingOfferWall(String location);
    void showOfferWall();
    boolean shouldTriggerBootupAdIfSpecified();
    void showTestInterface();
}
