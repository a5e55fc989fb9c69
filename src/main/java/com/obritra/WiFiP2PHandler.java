/*
 * Wraps Android Wi-Fi Direct matchmaking for the native side and forwards most calls to a
 * WifiGroupManager that searches for, hosts, joins and removes groups. The constructor gets the
 * WifiP2pManager from OriginNativeActivity.nativeActivity and opens a channel on the main looper.
 * It then registers the group manager as the DNS-SD response listener and as the broadcast
 * receiver for Wi-Fi P2P state, peer, connection and device changes. onPause and onResume
 * unregister and re-register that receiver. The last search terms are kept so a search can be
 * restarted without the caller giving them again.
 */
package com.obritra;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class WiFiP2PHandler {
    public static final String TAG = "wifi_p2p";
    
    /**
     * Created only when the Wi-Fi P2P service exists; otherwise it stays null and methods that
     * call into it throw a NullPointerException, so callers check wasSuccessfullyInitialized
     * first.
     */
    private WifiGroupManager groupManager;

    private WifiP2pManager wifiManager;
    private WifiP2pManager.Channel wifiChannel;
    private IntentFilter mIntentFilter;

    /**
     * Tracks registration so a register or unregister is skipped when the receiver is already in
     * that state; Android throws when a receiver that is not registered is unregistered.
     */
    private boolean registeredReceiver;

    private String lastSearchSessionId;
    private String lastSearchSessionName;

    public WiFiP2PHandler() {
        Log.d(TAG, "creating wifi p2p handler");

        wifiManager = (WifiP2pManager) 
            OriginNativeActivity.nativeActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        
        // Without the Wi-Fi P2P service there is no channel, group manager or receiver, and
        // wasSuccessfullyInitialized reports false.
        if(wifiManager == null) {
            return;
        }

        wifiChannel = wifiManager.initialize(OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getMainLooper(), null);

        groupManager = new WifiGroupManager(wifiManager, wifiChannel);



        // The group manager serves as both the service listener and the TXT-record listener for
        // DNS-SD responses.
        wifiManager.setDnsSdResponseListeners(wifiChannel, groupManager, groupManager);
        
        //  Indicates a change in the Wi-Fi P2P status.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Indicates the state of Wi-Fi P2P connectivity has changed.
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Indicates this device's details have changed.
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        registeredReceiver = false;
        // Registered here, so broadcasts are received from creation on, before any onResume.
        registerReceiver();

        lastSearchSessionId = null;
        lastSearchSessionName = null;
    }
    private void registerReceiver() {
        if(registeredReceiver == true) {
            return;
        }

        registeredReceiver = true;
        OriginNativeActivity.nativeActivity.registerReceiver(groupManager, mIntentFilter);
    }
    private void unregisterReceiver() {
        if(registeredReceiver == false) {
            return;
        }

        registeredReceiver = false;
        OriginNativeActivity.nativeActivity.unregisterReceiver(groupManager);
    }

    public void connectToWifiServer(String serverId) {
        Log.d(TAG, "trying to wifi connect to: " + serverId);

        WifiGroup group = groupManager.getGroupCreatedBy(serverId);
        // The group must have been found by an earlier search. If it was not, the match is ended
        // with code 1 and the error text is passed to the native side.
        if(group == null) {
            Log.e(TAG, "Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.");
            OriginJNIFunctions.originOnMatchEnd(1);
            OriginJNIFunctions.originOnMatchMakingError("Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.");
            return;
        }

        groupManager.connectToGroup(group, 5);
    }

    public void disconnectPlayerFromOthers(String playerIdToDisconnect) {
        groupManager.disconnectPlayerFromOthers(playerIdToDisconnect);
    }

    /**
     * Stops this device's own searching and broadcasting and clears the manager's groups. It then
     * asks the framework to leave any P2P group and cancel any pending connection; those two calls
     * are asynchronous and failures are only logged. The stored search terms are kept, so
     * restartFindWifiServers still works afterwards.
     */
    public void endMatch() {
        Log.d(TAG, "cancelling wifip2p matching");
        groupManager.stopSearchingForGroups(5);
        groupManager.stopBroadcastingHostedGroup(5);
        groupManager.removeAllGroups();
        wifiManager.removeGroup(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}
            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "endMatch: removeGroup failure: " + reason);
            }
        });
        wifiManager.cancelConnect(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}
            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "endMatch: cancelConnect failure: " + reason);
            }
        });
    }

    public String findWifiServers(String groupType, String groupName) {
        // Stored before the search starts so restartFindWifiServers can repeat it with the same
        // type and name.
        lastSearchSessionId = groupType;
        lastSearchSessionName = groupName;

        return groupManager.startSearchingForGroups(groupType, groupName, 5);
    }

    public void finishMatchmaking() {
        groupManager.finishMatchmaking();
    }

    public String getThisDeviceId() {
        // The id and name are static fields of WifiGroupManager and are null until it sets them;
        // null is returned to the caller as an empty string.
        if(WifiGroupManager.thisDeviceId == null) {
            return "";
        }
        return WifiGroupManager.thisDeviceId;
    }

    public String getThisDeviceName() {
        if(WifiGroupManager.thisDeviceName == null) {
            return "";
        }
        return WifiGroupManager.thisDeviceName;
    }

    public boolean hasMatch() {
        return groupManager.getCurrentGroup() != null;
    }

    public boolean isAvailable() {
        // wifiManager is tested first, so groupManager, which is null whenever wifiManager is, is
        // not dereferenced in that case.
        if(wifiManager == null || groupManager.isAvailable() == false) {
            return false;
        } else {
            return true;
        }
    }

    public void onPause() {
        unregisterReceiver();
    }
    public void onResume() {
        registerReceiver();
    }

    public String restartFindWifiServers() {
        // With no earlier findWifiServers there are no terms, so the error is logged and shown as
        // a toast and an empty string is returned in place of a search result.
        if(lastSearchSessionId == null || lastSearchSessionName == null) {
            Log.e(TAG, "Error: Trying to restart local match search, but search terms don't exist. Please restart local match process.");
            OriginNativeActivity.showToast("Error: Trying to restart local match search, but search terms don't exist. Please restart local match process.", true);
            return "";
        }
        return groupManager.startSearchingForGroups(lastSearchSessionId, lastSearchSessionName, 5);
    }

    public void resumeBroadcastingHostedGroup() {
        groupManager.broadcastHostedGroup(5);
    }

    public void sendMatchData(byte [] data, boolean doGuarantee, String [] playerIds) {
        WifiGroup group = groupManager.getCurrentGroup();
        // Data sent with no current group is dropped after logging; nothing is reported to the
        // native side.
        if(group == null) {
            Log.e(TAG, "trying to send match data, but not connected to a group");
            return;
        }

        group.sendData(data, doGuarantee, playerIds);
    }

    public String startLocalMatchRoom(String groupType, String groupName) {
        return groupManager.startNewGroup(groupType, groupName);
    }

    public void stopBroadcastingHostedGroup() {
        groupManager.stopBroadcastingHostedGroup(5);
    }

    public boolean wasSuccessfullyInitialized() {
        if(wifiManager == null) {
            return false;
        }
        return true;
    }
}
