/*
 * Declares the static native entry points through which Java reports logout, cloud events and
 * data, authentication, match data and endings, peer state changes and HTTP request progress to
 * the engine. The native library must be loaded before any of them is called, or Java throws
 * UnsatisfiedLinkError.
 */
package com.obritra;

/**
 * Calls into the native engine. Each method is implemented in the engine's C++ library.
 */
public class OriginJNIFunctions {
    public static native void originLogOutPlayer();
    public static native void originOnCloudEvent(int type, int code);
    public static native void originOnCloudData(byte[] data);
    public static native void originOnPlayerAuthenticated();
    public static native void originLogBugReportLow(String message);
    public static native void originOnMatchEnd(int reason);
    public static native void originOnMatchMakingError(String message);
    public static native void originLocalPlayerChangedState(String playerId, String playerName, int state);
    public static native void originOnRequestEvent(int requestId, int type, byte[] data, int sent, int totalSent, int received, int totalReceived);
    public static native void originOnMatchData(String senderId, byte[] data);
}
