/*
 * Implements FMGoogleApiAuthInterface with no sign-in capability: status queries return false,
 * player name and id return empty strings, and handling a sign-in result does nothing. Each of
 * logIn, logInSilently and logOut logs a debug line and then calls
 * OriginJNIFunctions.originLogOutPlayer, so any login attempt ends in the same logged-out report.
 */
package com.obritra;

import android.content.Intent;
import android.util.Log;

public class FMGoogleApiAuthStub implements FMGoogleApiAuthInterface {

    public static final String TAG = "googleapiauth_stub";

    @Override
    public void handleSignInResult(Intent data) {
    }

    @Override
    public void logIn() {
        Log.d(TAG, "trying to log in, but auth not implemented");
        // This is reported even for a login request, because no account can become signed in here.
        OriginJNIFunctions.originLogOutPlayer();
    }

    @Override
    public void logInSilently() {
        Log.d(TAG, "trying to log in silently, but auth not implemented");
        OriginJNIFunctions.originLogOutPlayer();
    }

    @Override
    public void logOut() {
        Log.d(TAG, "trying to log out, but auth not implemented");
        OriginJNIFunctions.originLogOutPlayer();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isApiSignedIn() {
        return false;
    }

    @Override
    public boolean shouldBeLoggedIn() {
        return false;
    }

    @Override
    public void setShouldBeLoggedInToFalse() {

    }

    @Override
    public String getCurrentPlayerName() {
        return "";
    }

    @Override
    public String getCurrentPlayerId() {
        return "";
    }


}
