/*
 * Implements FMGoogleApiInterface with no Play services connection: availability and match queries
 * return false, and the achievement, leaderboard, review, invitation and match methods do nothing.
 * getAuth hands back the FMGoogleApiAuthStub held in authStub, so auth calls get that class's
 * logged-out behaviour. Cloud save and load log an error and report a fixed code pair through
 * OriginJNIFunctions.originOnCloudEvent, and onDisconnected reports a logout through
 * OriginJNIFunctions.
 */
package com.obritra;

import android.app.Activity;
import android.util.Log;

public class FMGoogleApiStub implements FMGoogleApiInterface {

    public static final String TAG = "googleapi_stub";

    /**
     * Created once per instance, so repeated getAuth calls return the same object.
     */
    private FMGoogleApiAuthStub authStub = new FMGoogleApiAuthStub();

    @Override
    public FMGoogleApiAuthInterface getAuth() {
        return authStub;
    }

    @Override
    public boolean isGooglePlayServicesAvailable(Activity activity, boolean showDialog) {
        return false;
    }

    @Override
    public void promptForGooglePlayServicesDownload() { }

    @Override
    public void showAchievements() { }

    @Override
    public void showLeaderboard(String lbId) { }

    @Override
    public void reportScore(String lbId, int score) { }

    @Override
    public void reportAchievement(String achId, int percentStep) { }

    @Override
    public void saveToCloud(byte[] data, boolean toCloud) {
        Log.e(TAG, "trying to save to cloud, but not connected to any cloud services");
        // The data and toCloud arguments are ignored, and the same fixed pair of codes is sent on
        // every call.
        OriginJNIFunctions.originOnCloudEvent(2, 1);
    }

    @Override
    public void loadFromCloud() {
        Log.e(TAG, "trying to load from cloud, but not connected to any cloud services");
        OriginJNIFunctions.originOnCloudEvent(5, 6);
    }

    @Override
    public void automatch(String[] activePlayers, int minPeople, int maxPeople, int variant) { }

    @Override
    public void showReviewPrompt(Activity activity) { }

    @Override
    public void showInvitations() { }

    @Override
    public boolean hasMatch() {
        return false;
    }

    @Override
    public boolean waitingForMorePlayers() {
        return false;
    }

    @Override
    public void onDisconnected() {
        OriginJNIFunctions.originLogOutPlayer();
    }

    @Override
    public void endMatch() { }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void joinInvitationMatch(String invitationId) {
    }

    @Override
    public void sendMatchData(byte[] data, boolean isFinal, String[] activePlayers) {
    }

    @Override
    public void appCloseManualOnLeftRoom() { }


}
