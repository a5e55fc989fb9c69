package com.obritra;

import android.content.Intent;

/**
 * Signs the player in and out and tells who is signed in.
 */
public interface FMGoogleApiAuthInterface {
    void handleSignInResult(Intent data);
    void logIn();
    void logInSilently();
    void logOut();
    boolean isConnected();
    boolean isApiSignedIn();
    boolean shouldBeLoggedIn();
    void setShouldBeLoggedInToFalse();
    String getCurrentPlayerName();
    String getCurrentPlayerId();
}
