/*
 * Signs a player into Google Play Games for the native game and keeps the resulting player state.
 * Login runs in two stages: first a Google account is obtained (the cached last account, an
 * interactive sign-in whose result comes back through handleSignInResult, or a silent sign-in),
 * then the Play Games player is fetched for that account. Only when the player arrives are
 * connected, currentPlayer and currentPlayerId set and the native side told. Failure or logout
 * clears that state through _onDisconnected, which also notifies the activity's googleApi object.
 * Every path reaches the activity through the static OriginNativeActivity.nativeActivity, so it
 * must already exist.
 */
package com.jalsanex;

import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FMGoogleApiAuth implements FMGoogleApiAuthInterface {
    // record the current player
    private Player currentPlayer = null;
    /**
     * Cached from the player so the getter need not query the Player object again; null while no
     * player is loaded.
     */
    private String currentPlayerId = null;
    /**
     * Set by logIn and cleared by logOut and setShouldBeLoggedInToFalse; this class only hands it
     * back through shouldBeLoggedIn().
     */
    private boolean shouldBeLoggedIn = false;
    /**
     * True only after stage two has produced a player; cleared again by _onDisconnected.
     */
    private boolean connected = false;

    // client used to retrieve the current player
    private PlayersClient playersClient = null;

    // tag for debug logging
    public static final String TAG = "googleapiauth";

    // register google api disconnect stuff
    private void _onDisconnected() {
        // State is reset before the notification below, so anything that calls back into this
        // class from onDisconnected sees no player.
        connected = false;
        currentPlayer = null;
        currentPlayerId = null;
        playersClient = null;

        OriginNativeActivity.nativeActivity.googleApi.onDisconnected();
    }

    // on failed log in
    private void _onLogInFailed() {
        Log.d(FMGoogleApiAuth.TAG, "log in failed");
        _onDisconnected();
    }

    // we logged into a google api account, now we need to connect to the play games servers
    private void _onLogInPart1Successful(final GoogleSignInAccount signedInAccount) {
        // retrieve the current player data from the logged in account
        Log.d(FMGoogleApiAuth.TAG, "logged in part1, now get the player data");
        // The client is bound to this account and kept until _onDisconnected drops it.
        playersClient = Games.getPlayersClient(OriginNativeActivity.nativeActivity, signedInAccount);
        Task<Player> taskLog = playersClient.getCurrentPlayer();

        // The task can already be finished when returned, so it is handled directly; otherwise a
        // listener runs the same handler later, giving one code path for both cases.
        if (taskLog.isComplete()) {
            _onLogInPart2Result(taskLog);    //just call the function myself
        }
        else {
            taskLog.addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    _onLogInPart2Result(task);
                }
            });
        }
    }

    // very minor function, just to reduce the code in the above function
    private void _onLogInPart2Result(Task<Player> task) {
        // On either failure branch, _onLogInFailed clears state first; logOut then finds connected
        // false and only signs the Google account out if one is still cached.
        if (task.isSuccessful()) {
            Player player = task.getResult();
            if (player != null) {
                Log.d(FMGoogleApiAuth.TAG, "successfully got player");
                _onLogInSuccessful(task.getResult());
            }
            else {
                // shouldn't get here
                _onLogInFailed();
                logOut();
            }
        }
        else {
            Log.d(FMGoogleApiAuth.TAG, task.getException().toString());
            _onLogInFailed();
            logOut();
        }
    }

    // on successful log in part 2 (we've got the player data and data is fully ready to use)
    private void _onLogInSuccessful(Player player) {
        if (player == null) {
            return;
        }

        Log.d(FMGoogleApiAuth.TAG, "successfully logged in, connected to google api");
        // Fields are filled before the native callback, so native code asking for the player id or
        // name during it gets the new values.
        connected = true;
        currentPlayer = player;
        currentPlayerId = player.getPlayerId();
        OriginJNIFunctions.originOnPlayerAuthenticated();
        Log.d(FMGoogleApiAuth.TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());
    }


    // interface function
    @Override
    public String getCurrentPlayerId() {
        // An empty string, not null, means no player is loaded.
        return (currentPlayerId == null) ? "" : currentPlayerId;
    }

    // interface function
    @Override
    public String getCurrentPlayerName() {
        return (currentPlayer == null) ? "" : currentPlayer.getDisplayName();
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        // Returns null when no Google account is cached on the device for this app.
        return GoogleSignIn.getLastSignedInAccount(OriginNativeActivity.nativeActivity);
    }

    // interface function
    @Override
    public void handleSignInResult(Intent data) {
        // Takes the result intent of an interactive sign-in, such as the one logIn starts with
        // request code 1006.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult with ApiException.class throws that exception when the sign-in did not
            // succeed, for example when the user cancels; its status code is logged below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.d(FMGoogleApiAuth.TAG, "signed in from intent, proceed with successful sign on");
            _onLogInPart1Successful(account);
        }
        catch (ApiException e) {
            Log.w(TAG, "sign in from intent failed. code = " + e.getStatusCode() + ", '" + e.getMessage() + "'");
            _onLogInFailed();
        }
    }

    // interface function
    @Override
    public boolean isApiSignedIn() {
        // Only checks for a cached Google account, so it can be true while connected is still
        // false, such as between the two login stages.
        GoogleSignInAccount googleAccount = getLastSignedInAccount();
        return (googleAccount != null);
    }

    // interface function
    @Override
    public boolean isConnected() {
        return connected;
    }

    // interface function
    @Override
    public void logIn() {
        Log.d(FMGoogleApiAuth.TAG, "trying to log in");
        // Recorded before either path runs, so the intent is kept even if the sign-in later fails.
        shouldBeLoggedIn = true;
        GoogleSignInAccount googleAccount = getLastSignedInAccount();
        if (googleAccount != null)
            Log.d(FMGoogleApiAuth.TAG, "already logged in to account");

        if (googleAccount != null) {
            Log.d(FMGoogleApiAuth.TAG, "automatically logged into last account");
            // A cached account skips the sign-in screen and goes straight to fetching the player.
            _onLogInPart1Successful(googleAccount);
        }
        else {
            // The same games sign-in options with the Drive app-folder scope are also built in
            // logInSilently and logOut.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            // Request code 1006 lets the activity recognise this sign-in result when it returns.
            GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);
            // request code for the sign in activity result
            OriginNativeActivity.nativeActivity.startActivityForResult(signInClient.getSignInIntent(), 1006);
        }
    }

    // interface function
    @Override
    public void logInSilently() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);
        // silentSignIn can return a task that has already finished, so success is checked at once;
        // an unfinished or failed task falls through to the listener.
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        if (task.isSuccessful()) {
            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): success");
            GoogleSignInAccount account = task.getResult();
            _onLogInPart1Successful(account);
        }
        else {
            // register listener so we can get the result

            task.addOnCompleteListener(OriginNativeActivity.nativeActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // The listener is registered with the activity, tying its delivery to that
                    // activity's lifecycle.
                    if (task.isSuccessful()) {
                        Log.d(FMGoogleApiAuth.TAG, "signInSilently(): success");
                        GoogleSignInAccount account = task.getResult();
                        _onLogInPart1Successful(account);
                    }
                    else    {
                        // try and start the resolution activity if possible
                        Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure");
                        try {
                            // If the exception is not a ResolvableApiException, or is null, the
                            // cast or the call throws, and the catch below treats it as a plain
                            // failure; otherwise the resolution screen is started with request
                            // code 1007.
                            ResolvableApiException rae = (ResolvableApiException) task.getException();
                            rae.startResolutionForResult(OriginNativeActivity.nativeActivity, 1007);
                            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure, but doing resolution intent");
                        }
                        catch(Exception e) {
                            // if this fails, then it means we need to call the normal google signin intent which we will have to do
                            // aka the user has to manually log in

                            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure, with no resolution");
                            _onLogInFailed();
                        }
                    }
                }
            });
        }
    }

    // interface function
    @Override
    public void logOut() {
        Log.d(FMGoogleApiAuth.TAG, "trying to log out");
        // Cleared before the checks, so even a call with nothing to sign out records that the
        // player should stay logged out.
        shouldBeLoggedIn = false;
        // Returns early only when there is neither a Play Games connection nor a cached Google
        // account.
        if (! connected && ! isApiSignedIn()) {
            Log.w(FMGoogleApiAuth.TAG, "trying to log out, but not logged in");
            return;
        }

        if (connected) {
            // The match is ended while player state still exists, before _onDisconnected clears
            // it.
            OriginNativeActivity.nativeActivity.googleApi.endMatch();  //stop the match
            _onDisconnected();
        }
        // Checked again independently, so a cached account is signed out even when no player
        // connection existed.
        if (isApiSignedIn()) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);
            Task<Void> task = signInClient.signOut();
            task.addOnCompleteListener(OriginNativeActivity.nativeActivity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    boolean successful = task.isSuccessful();
                    Log.d(FMGoogleApiAuth.TAG, "logged out: " + (successful ? "success" : "failed"));
                    // The native side is told after the sign-out finishes whether it succeeded or
                    // not, but only on this branch; a logout with a connection and no cached
                    // account does not reach it.
                    OriginJNIFunctions.originLogOutPlayer();
                }
            });
        }
    }

    // interface function
    @Override
    public void setShouldBeLoggedInToFalse() {
        // Unlike logOut, this clears the flag without disconnecting or signing out.
        shouldBeLoggedIn = false;
    }

    // interface function
    @Override
    public boolean shouldBeLoggedIn() {
        return shouldBeLoggedIn;
    }
}
