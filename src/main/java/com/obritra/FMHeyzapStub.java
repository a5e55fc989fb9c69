/*
 * Implements FMHeyzapInterface with no ad network behind it: caching, show, offer-wall and
 * test-interface calls do nothing, and the boolean queries, including onBackPressed and
 * shouldTriggerBootupAdIfSpecified, return false. initialize is the only method with an effect,
 * logging a debug message when AppVars holds a Heyzap id.
 */
package com.obritra;

import android.util.Log;

import com.obritra.game.AppVars;

public class FMHeyzapStub implements FMHeyzapInterface {

    @Override
    public void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest) { }

    @Override
    public void initialize() {

        // With an empty id nothing is logged; otherwise the id is appended to the end of the
        // message.
        if(!AppVars.getHeyzapId().isEmpty()){
            Log.d("heyzap", "trying to start heyzap, but code is using stubbed version! the build.gradle file should have the implemenation added to java src files " + AppVars.getHeyzapId());
        }
    }

    @Override
    public void setAutoCacheAds(boolean shouldCache) { }

    @Override
    public void onDestroy() { }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void cacheInterstitial(String location) { }

    @Override
    public boolean hasInterstitial(String location) {
        return false;
    }

    @Override
    public void showInterstitial(String location) { }

    @Override
    public void cacheRewardedVideo(String location) { }

    @Override
    public boolean hasRewardedVideo(String location) {
        return false;
    }

    @Override
    public void showRewardedVideo(String location) { }

    @Override
    public void cacheOfferWall() { }

    @Override
    public boolean hasOfferWall() {
        return false;
    }

    @Override
    public void checkPendingOfferWall(String location) { }

    @Override
    public void showOfferWall() { }

    @Override
    public boolean shouldTriggerBootupAdIfSpecified() {
        // Any caller asking whether to show a bootup ad gets false here, whatever is configured.
        return false;
    }

    @Override
    public void showTestInterface() { }
}
