/*
 * Drives FMGoogleApi inside a Robolectric-launched activity, using AppTest's launch, idle and
 * engine helpers. engine(name) answers the argument arrays recorded for that native call. Screens
 * started for a result are read from the activity shadow, and signIn plays the sign-in screen by
 * answering request 1006. The games clients' static state (scores, steps, unlocked, other-device
 * saves) lets the tests check reports and set up a save conflict. Cloud outcomes are checked as
 * the (type, code) pair of the last originOnCloudEvent.
 */
package com.jalsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.obritra.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class GoogleApiTest extends AppTest {
    private FMGoogleApi googleApi;

    /**
     * Each test starts from a freshly launched activity with no signed-in account.
     */
    @Before
    public void launchSignedOut() {
        launch();
        zbn.zbc(activity).zbd();
        googleApi = (FMGoogleApi) activity.googleApi;
    }

    private IntentForResult nextScreen() {
        // Pending work runs first. The result is null when no screen was started, which is what
        // the check before sign-in relies on.
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the sign-in screen: it stores the account, then answers the 1006 request. */
    private void signIn() {
        googleApi.getAuth().logIn();
        IntentForResult screen = nextScreen();
        assertEquals(1006, screen.requestCode);
        // The id "player-7" and name "Player Seven" are what the connected-state checks expect
        // later.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("player-7", null, "player7@example.com", "Player Seven",
                null, null, null, Long.MAX_VALUE / 2000, "player-7", Collections.<Scope>emptySet());
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
        // The result carries the account and a success status, as a real sign-in screen would
        // return them.
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
        idle();
    }

    private static List<Object[]> cloudEvents() {
        return engine("originOnCloudEvent");
    }

    private static void assertLastCloudEvent(int type, int code) {
        // Only the most recent event counts; for example, after a refused save it must equal {2,
        // 1}.
        Object[] last = cloudEvents().get(cloudEvents().size() - 1);
        assertArrayEquals(new Object[] {type, code}, last);
    }

    /** Saves the bytes, then loads them back. */
    private void saveAndLoad(byte[] save) {
        googleApi.saveToCloud(save, true);
        idle();
        // (1, 0) is the event this suite treats as a finished save.
        assertLastCloudEvent(1, 0);
        googleApi.loadFromCloud();
        idle();
        List<Object[]> loaded = engine("originOnCloudData");
        assertArrayEquals(save, (byte[]) loaded.get(loaded.size() - 1)[0]);
    }

    @Test
    public void signInThenSaveAndLoadFromTheCloud() {
        signIn();
        assertTrue(googleApi.getAuth().isConnected());
        assertEquals("player-7", googleApi.getAuth().getCurrentPlayerId());
        assertEquals("Player Seven", googleApi.getAuth().getCurrentPlayerName());
        // Sign-in must tell the engine exactly once.
        assertEquals(1, engine("originOnPlayerAuthenticated").size());

        // The first load closes the snapshot, so it opens again for the next save.
        saveAndLoad(new byte[] {1, 2, 3, 4, 5});
        saveAndLoad(new byte[] {6});
    }

    @Test
    public void aSaveInConflictWithAnotherDevicesVersionResolvesItAndTakesEffect() {
        signIn();
        // The snapshot already holds another device's bytes {7, 7}. The save must still win, so
        // the load returns {1, 2, 3}.
        SnapshotsClient.savedOnAnotherDevice(activity.getPackageName(), new byte[] {7, 7});
        saveAndLoad(new byte[] {1, 2, 3});
    }

    @Test
    public void cancelledSignInLogsOutAndLogOutTellsTheEngine() {
        googleApi.getAuth().logIn();
        // A cancelled screen with null data must leave the player signed out and report one
        // logout.
        shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        assertFalse(googleApi.getAuth().isConnected());
        assertEquals(1, engine("originLogOutPlayer").size());

        signIn();
        googleApi.getAuth().logOut();
        idle();
        assertFalse(googleApi.getAuth().isConnected());
        // At least two logouts: the cancelled sign-in's and the explicit logOut's.
        assertTrue(engine("originLogOutPlayer").size() >= 2);
    }

    @Test
    public void achievementsAndLeaderboardsNeedAConnection() {
        googleApi.showAchievements();
        googleApi.showLeaderboard("");
        googleApi.reportScore("board", 10);
        googleApi.reportAchievement("ach-none", 100);
        // Before sign-in, none of the four calls opens a screen or records a score or step; the
        // latest toast names the missing connection.
        assertNull(nextScreen());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("connected to Google Play Services"));
        assertFalse(LeaderboardsClient.scores.containsKey("board"));
        assertFalse(AchievementsClient.steps.containsKey("ach-none"));

        signIn();
        googleApi.showAchievements();
        // Achievements open under request 1003. Leaderboards open under 1004, whether the id is
        // empty or names a board.
        assertEquals(1003, nextScreen().requestCode);
        googleApi.showLeaderboard("");
        assertEquals(1004, nextScreen().requestCode);
        googleApi.showLeaderboard("board");
        IntentForResult board = nextScreen();
        assertEquals(1004, board.requestCode);
        assertEquals("board", board.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

        googleApi.reportScore("board", 1234);
        googleApi.reportAchievement("ach-half", 50);
        // 50 steps stay below the unlock; 100 unlocks the achievement.
        googleApi.reportAchievement("ach-full", 100);
        assertEquals(1234L, (long) LeaderboardsClient.scores.get("board"));
        assertEquals(50, (int) AchievementsClient.steps.get("ach-half"));
        assertFalse(AchievementsClient.unlocked.contains("ach-half"));
        assertTrue(AchievementsClient.unlocked.contains("ach-full"));
    }

    @Test
    public void cloudCallsAreRefusedWithTheirOwnCodes() {
        // Signed out, a save answers (2, 1) and a load answers (5, 6).
        googleApi.saveToCloud(new byte[1], true);
        assertLastCloudEvent(2, 1);
        googleApi.loadFromCloud();
        assertLastCloudEvent(5, 6);

        signIn();
        // The limit is 1 MiB. 1048577 bytes are refused with (7, 2), and exactly 1048576 bytes are
        // accepted.
        googleApi.saveToCloud(new byte[1024 * 1024 + 1], true);
        assertLastCloudEvent(7, 2);
        googleApi.saveToCloud(new byte[1024 * 1024], true);
        // A second save while the first is still pending answers (6, 3); after idle, the first one
        // finishes with (1, 0).
        googleApi.saveToCloud(new byte[1], true);
        assertLastCloudEvent(6, 3);
        idle();
        assertLastCloudEvent(1, 0);
        googleApi.loadFromCloud();
        googleApi.loadFromCloud();
        // A second load while one is pending answers (6, 7). The first load then delivers the
        // whole 1048576-byte save as the first data event.
        assertLastCloudEvent(6, 7);
        idle();
        assertEquals(1024 * 1024, ((byte[]) engine("originOnCloudData").get(0)[0]).length);
    }

    @Test
    public void playServicesPromptAndReviewPromptFailQuietlyWithoutPlayServices() {
        // The test environment has no Play services, so the check fails.
        assertFalse(googleApi.isGooglePlayServicesAvailable(activity, true));
        googleApi.promptForGooglePlayServicesDownload();
        googleApi.showReviewPrompt(activity);
        idle();
        // The prompt ends in the activity's "services required" dialog, and the review prompt only
        // logs its failure under the "reviewprompt" tag.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services are required"));
        assertEquals("review prompt failure", ShadowLog.getLogsForTag("reviewprompt").get(0).msg);
    }
}
