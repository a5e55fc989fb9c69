/*
 * Declares the Google Play services calls used by the activity and the engine. These are the
 * start-up availability check and install prompt, sign-in through the object returned by getAuth,
 * score and achievement reports, cloud save and load, match calls (automatch, invitations, data,
 * end), the review prompt, and pause and resume forwarding.
 */
package com.obritra;

import android.app.Activity;

/**
 * The engine's Google Play services: sign-in (through getAuth), achievements, leaderboards, cloud
 * saves, matches and the review prompt.
 */
public interface FMGoogleApiInterface {
    FMGoogleApiAuthInterface getAuth();
    boolean isGooglePlayServicesAvailable(Activity activity, boolean showDialog);
    void promptForGooglePlayServicesDownload();
    void showAchievements();
    void showLeaderboard(String lbId);
    void reportScore(String lbId, int score);
    void reportAchievement(String achId, int percentStep);
    void saveToCloud(byte[] data, boolean toCloud);
    void loadFromCloud();
    void automatch(String[] activePlayers, int minPeople, int maxPeople, int variant);
    void showReviewPrompt(Activity activity);
    void showInvitations();
    boolean hasMatch();
    boolean waitingForMorePlayers();
    void onDisconnected();
    void endMatch();
    void onPause();
    void onResume();
    void joinInvitationMatch(String invitationId);
    void sendMatchData(byte[] data, boolean isFinal, String[] activePlayers);
    void appCloseManualOnLeftRoom();
}
