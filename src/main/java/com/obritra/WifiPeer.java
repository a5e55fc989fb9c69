/*
 * Tracks one nearby device by its P2P address and name, plus an optional data channel whose
 * presence alone decides isConnected and getAddress. A disconnect flag lets the group manager's
 * peer refresh mark every peer, clear the mark on those still listed as connected, then drop the
 * rest.
 */
package com.obritra;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

public class WifiPeer {
	
	public static final String TAG = "wifi_peer";

	public WifiPeer(String newId, String newName, String newIpAddress) {
		id = newId;
		name = newName;
		status = 0;
		isGroupCreator = false;
		isGroupOwner = false;
		channel = null;
		numConnectedPeers = 0;
		markedForDisconnect = false;
	}
	
	/**
	 * Status, numConnectedPeers and both flags keep Java's defaults here (0 and false), matching
	 * the other constructor.
	 */
	public WifiPeer(WifiP2pDevice device) {
		id = device.deviceAddress;
		name = device.deviceName;
		channel = null;
	}
	
	
	// private methods
	private String getStatusString() {
		// Any status outside 0 to 4 logs as "unknown".
		if (status == 0) return "unavailable";
		else if (status == 1) return "available";
		else if (status == 2) return "connecting";
		else if (status == 3) return "connected";
		else if (status == 4) return "disconnected";
		else return "unknown";
	}

	
	// public methods
	public void cancelMarkedDisconnect() {
		markedForDisconnect = false;
	}
	
	public void disconnect() {
		// Nulling the channel makes isConnected false and getAddress null, and lets setChannel
		// accept a new channel.
		if (channel != null) {
			channel.disconnect();
			channel = null;
		}
	}

	public String getAddress() {
		if (channel != null)
			return channel.address;
		else
			return null;
	}
	
	public WifiCommunicationChannel getChannel() {
		return channel;
	}
	
	public int getNumConnectedPeers() {
		return numConnectedPeers;
	}
	
	public boolean isConnected() {
		return (channel != null);
	}
	
	public boolean isMarkedForDisconnect() {
		return markedForDisconnect;
	}
	
	public void markForDisconnect() {
		markedForDisconnect = true;
	}
	
	public void setChannel(WifiCommunicationChannel ch) {
		// A second channel is refused while one is held; call disconnect first to replace it.
		if (channel != null) {
			Log.e(TAG, "error, trying to set peer channel, but already has one");
			return;
		}
		
		channel = ch;
	}
	
	public void setNumConnectedPeers(int num) {
		numConnectedPeers = num;
	}
	
	public void setStatus(int newStatus) {
		status = newStatus;
		Log.d(TAG, "set peer status: " + id + " " + getStatusString());
	}
	
	
	// member vars
	public boolean isGroupCreator;
	public boolean isGroupOwner;
	public String id;
	public String name;
	
	private WifiCommunicationChannel channel;		// data channel
	private int numConnectedPeers;		// number of connected peers
	private boolean markedForDisconnect;
	private int status;			// helpful if channel (socket) is not connected yet
}
