package com.obritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

//***********************************************
// wifi group manager

public class WifiGroupManager extends BroadcastReceiver implements WifiP2pManager.DnsSdServiceResponseListener, WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener, WifiGroupListener {
	
	/**
	 * Both hosting and discovery live here: this one object receives the wifi p2p broadcasts and
	 * also the DNS-SD, peer list and connection info callbacks.
	 */
	public static final String TAG = "wifi_grp_manager";

	
	/**
	 * Codes select the message built in error(). Any value outside 1..10 gives an "unknown error
	 * type" message.
	 */
	public static final int ERROR_WIFI_NOT_ENABLED = 1;
	public static final int ERROR_DEVICE_ID_IS_NULL = 2;
	public static final int ERROR_CURRENT_GROUP_EXISTS = 3;
	public static final int ERROR_CREATE_GROUP = 4;
	public static final int ERROR_ADD_LOCAL_SERVICE = 5;
	public static final int ERROR_CLEAR_LOCAL_SERVICE = 6;
	public static final int ERROR_DISCOVER_SERVICES = 7;
	public static final int ERROR_ADD_SERVICE_REQUEST = 8;
	public static final int ERROR_CLEAR_SERVICE_REQUESTS = 9;
	public static final int ERROR_CONNECT_TO_GROUP = 10;
	
	/**
	 * TXT record keys for an advertised group. Hosts write them in broadcastHostedGroup and
	 * searchers read them in onDnsSdTxtRecordAvailable, so both sides must use the same keys.
	 */
	public static final String FIELD_GROUP_TYPE = "t";
	public static final String FIELD_GROUP_NAME = "n";
	public static final String FIELD_GROUP_ID = "i";

	
	// static
	public static WifiGroupManager instance = null;
	/**
	 * Filled from the THIS_DEVICE_CHANGED broadcast only while it is null. startNewGroup and
	 * startSearchingForGroups overwrite it with the caller's group name.
	 */
	public static String thisDeviceName = null;
	/**
	 * Stays null until the THIS_DEVICE_CHANGED broadcast arrives. Until then, starting or
	 * searching fails with ERROR_DEVICE_ID_IS_NULL.
	 */
	public static String thisDeviceId = null;
	
	// members
	private WifiP2pManager wifiManager;
	private WifiP2pManager.Channel wifiChannel;
	private boolean wifiP2pEnabled;
	
	private WifiGroup currentGroup;
	private HashMap<String, WifiGroup> groups;	// group id (string) : group

	private String groupTypeQuery;	// if non-null, then searching for nearby groups
	/**
	 * Both maps are keyed by the advertising device's address, filled from TXT records, and
	 * emptied when searching stops.
	 */
	private HashMap<String, String> foundGroupIds;
	private HashMap<String, String> foundGroupNames;
	/**
	 * Creators whose service response arrived before their TXT record. The record handler finishes
	 * registering them.
	 */
	private HashSet<String> pendingGroupCreatorIds;
	
	/**
	 * Blocks overlapping broadcasts. It is set before the async clear finishes and is reset only
	 * by stopBroadcastingHostedGroup.
	 */
	private boolean broadcastingHostedGroup;

	
	
	//***********************************************
	// constructor
	
	public WifiGroupManager(WifiP2pManager manager, WifiP2pManager.Channel channel)
	{
		// create the instance
		instance = this;
		
		// init member vars
		wifiManager = manager;
		wifiChannel = channel;
		wifiP2pEnabled = false;

		currentGroup = null;

		groupTypeQuery = null;
		groups = new HashMap<String, WifiGroup>();

		foundGroupIds = new HashMap<String, String>();
		foundGroupNames = new HashMap<String, String>();
		pendingGroupCreatorIds = new HashSet<String>();
		
		broadcastingHostedGroup = false;
	}
	
	
	//***********************************************
	// private methods
	
	private WifiGroup addNewGroup() {
		// create new group
		WifiGroup group = new WifiGroup(this);

		// put it in the map
		groups.put(group.groupId, group);

		// return it
		return group;		
	}
	
	/**
	 * Used for discovered groups, which keep the id their host advertised.
	 */
	private WifiGroup addNewGroup(String id) {
		// create new group
		WifiGroup group = new WifiGroup(this);
		group.groupId = id;
		
		// put it in the map
		groups.put(group.groupId, group);
		
		// return it
		return group;
	}
	
	/**
	 * Registers a group once per id. Later sightings only log, so CREATED fires once per id until
	 * the groups are cleared.
	 */
	private void checkGroup(String groupId, String creatorId, String groupName) {
		WifiGroup group = groups.get(groupId);
		if (group != null) {
			Log.d(TAG, "refreshing existing wifi group: " + groupName + ", id: " + groupId);
		}
		else {
			Log.d(TAG, "found a new wifi group: " + groupName + ", id: " + groupId);
			group = addNewGroup(groupId);
			
			group.setGroupCreator(creatorId, groupName);
			
			// trigger origin event
			final int CREATED = 1;
			// Pairs with the DELETED (0) event sent from removeAllGroups.
			OriginJNIFunctions.originLocalPlayerChangedState(creatorId, groupName, CREATED);
		}
	}
	
	/**
	 * endMatchCall stops both broadcast and search and ends the match. reportToMatchmaking stops
	 * only the search. The teardown calls pass zero retries, so each is tried once.
	 */
	private void error(int errType, boolean endMatchCall, boolean reportToMatchmaking, boolean showToast) {
		String errMsg = "";
		switch (errType) {
			case ERROR_WIFI_NOT_ENABLED: errMsg += "Error " + errType + ": Wifip2p is not enabled. Requires Android 4.0+ with wifi turned on. Internet connection is not required."; break;
			case ERROR_DEVICE_ID_IS_NULL: errMsg += "Error " + errType + ": Device is null. Please try again."; break;
			case ERROR_CURRENT_GROUP_EXISTS: errMsg += "Error " + errType + ": Current group already exists. Please try again."; break;
			case ERROR_CREATE_GROUP: errMsg += "Error " + errType + ": createGroup failed. Please try again."; break;
			case ERROR_ADD_LOCAL_SERVICE: errMsg += "Error " + errType + ": addLocalService failed. Please try again."; break;
			case ERROR_CLEAR_LOCAL_SERVICE: errMsg += "Error " + errType + ": clearLocalService failed. Please try again."; break;
			case ERROR_DISCOVER_SERVICES: errMsg += "Error " + errType + ": discoverServices failed. Please try again."; break;
			case ERROR_ADD_SERVICE_REQUEST: errMsg += "Error " + errType + ": addServiceRequest failed. Please try again."; break;
			case ERROR_CLEAR_SERVICE_REQUESTS: errMsg += "Error " + errType + ": clearServiceRequests failed. Please try again."; break;
			case ERROR_CONNECT_TO_GROUP: errMsg += "Error " + errType + ": Connect to group failed. Please try again."; break;
			default: errMsg += "unknown error type: " + errType; break;
		}
		
		Log.e(TAG, "Error " + errType + ": " + errMsg);
		
		if (endMatchCall) {
			stopBroadcastingHostedGroup(0);
			stopSearchingForGroups(0);
			OriginJNIFunctions.originOnMatchEnd(1);
		}

		if (reportToMatchmaking) {
			stopSearchingForGroups(0);
			OriginJNIFunctions.originOnMatchMakingError(errMsg);
		}
		
		if (showToast)
			OriginNativeActivity.showToast(errMsg, true);
	}
	
	private boolean scanningForGroups() {
		return (groupTypeQuery != null);
	}

	
	//***********************************************
	// public methods
	
	public void broadcastHostedGroup(int numRetries) {
		// if already broadcasting, then ignore this call
		if (broadcastingHostedGroup)
			return;
		
		// if we don't have a current group, there's nothing to broadcast
		if (currentGroup == null)
			return;
		
		Log.d(TAG, "broadcasting group: " + currentGroup.groupName);
		
		// set flag -- even though the call to clearLocalServices is async, we don't want to allow another broadcast call before the first one has completed
		broadcastingHostedGroup = true;
		
		wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() {
				// The group may have been removed while the clear was pending; then there is
				// nothing to advertise.
				if (currentGroup == null)
					return;
				// create service info object -- the service "type" is also known as "instance name", and it's queried using "newInstance"
				Map<String, String> record = new HashMap<String, String>();
				// currentGroup is read when this callback runs, not when the broadcast was
				// requested. groupType is also the instance name that searchers compare with
				// groupTypeQuery.
				record.put(FIELD_GROUP_TYPE, currentGroup.groupType);
				record.put(FIELD_GROUP_NAME, currentGroup.groupName);
				record.put(FIELD_GROUP_ID, currentGroup.groupId);

				WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(currentGroup.groupType, "_presence._tcp", record);
				wifiManager.addLocalService(wifiChannel, serviceInfo, new WifiP2pManager.ActionListener() {
					@Override public void onSuccess() { /* nothing to do here */ }
					@Override public void onFailure(int errorCode) {
						Log.e(TAG, "error calling addLocalService: " + errorCode + ", tries left: " + numRetries);
						stopBroadcastingHostedGroup(0);
						if (numRetries > 0)
							broadcastHostedGroup(numRetries-1);		// retry
						else
							error(ERROR_ADD_LOCAL_SERVICE, true, true, false);
					}
				});
			}
			@Override public void onFailure(int errorCode) {
				Log.e(TAG, "error calling clearLocalServices: " + errorCode + ", tries left: " + numRetries);
				
				// Resets the flag so the retry below is not turned away by the
				// broadcastingHostedGroup guard.
				stopBroadcastingHostedGroup(0);
				
				// Each retry lowers the count by one. For example, 5 allows up to 6 attempts
				// before the match is ended and matchmaking is told.
				if (numRetries > 0)
					broadcastHostedGroup(numRetries-1);		// retry
				else
					error(ERROR_CLEAR_LOCAL_SERVICE, true, true, false);
			}
		});
	}


	/**
	 * Refuses when p2p is off or a group is already current. Otherwise the given group becomes
	 * current and every other discovered group is dropped.
	 */
	public void connectToGroup(WifiGroup group, int numRetries)
	{
		Log.d(TAG, "trying to connect to group: " + group.groupName);
		
		if (!wifiP2pEnabled) {
			error(ERROR_WIFI_NOT_ENABLED, true, true, false);
			return;
		}
		
		if (currentGroup != null) {
			error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
			return;
		}
		
		// set current wifi group
		currentGroup = group;

		// delete all other groups
		for (Iterator<Map.Entry<String, WifiGroup>> iterator = groups.entrySet().iterator(); iterator.hasNext(); ) {
			WifiGroup loopGroup = iterator.next().getValue();
			// This is an identity comparison, so only the very object that was made current is
			// kept.
			if (loopGroup == currentGroup)
				continue;
			
			iterator.remove();
		}
		
		// build the connection config for the group creator
		WifiP2pConfig config = new WifiP2pConfig();
		// The creator id is the host's p2p device address.
		config.deviceAddress = currentGroup.getCreatorId();
		wifiManager.connect(wifiChannel, config, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() { /* the connection broadcast follows */ }
			@Override public void onFailure(int errorCode) {
				Log.e(TAG, "error calling connect: " + errorCode + ", tries left: " + numRetries);
				currentGroup = null;
				if (numRetries > 0)
					connectToGroup(group, numRetries-1);	// retry
				else
					error(ERROR_CONNECT_TO_GROUP, true, true, false);
			}
		});
	}

	/**
	 * Asks Android to create the P2P group that this device owns while hosting.
	 */
	private void createHostedGroup(int numRetries) {
		wifiManager.createGroup(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() { /* the connection broadcast follows */ }
			@Override public void onFailure(int errorCode) {
				Log.e(TAG, "error calling createGroup: " + errorCode + ", tries left: " + numRetries);
				if (numRetries > 0)
					createHostedGroup(numRetries-1);		// retry
				else
					error(ERROR_CREATE_GROUP, true, true, false);
			}
		});
	}

	public WifiGroup getCurrentGroup()
	{
		return currentGroup;
	}

	/**
	 * Linear scan that returns the first group whose creator matches, or null.
	 */
	public WifiGroup getGroupCreatedBy(String peerId)
	{
		for (Map.Entry<String, WifiGroup> entry : groups.entrySet()) {
		    WifiGroup group = entry.getValue();
		    if (group.wasCreatedBy(peerId))
		    	return group;
		}
		return null;
	}

	public boolean isAvailable()
	{
		return wifiP2pEnabled;
	}


	//***********************************************
	// events

	// defines a callback for when you discover the requested service
	@Override public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
		// Service and TXT callbacks can arrive in either order. Whichever comes second registers
		// the group.
		if (!scanningForGroups())
			return;

		if (instanceName.equals(groupTypeQuery)) {		// ok, we found a corresponding group, but we need the record to know anything about this group
			String groupCreatorId = device.deviceAddress;
			String groupName = foundGroupNames.get(device.deviceAddress);
			String groupId = foundGroupIds.get(device.deviceAddress);
			
			if (groupName == null) {
				// we haven't found the record for this group yet, so don't do anything with it yet
				pendingGroupCreatorIds.add(groupCreatorId);
			}
			else {
				checkGroup(groupId, groupCreatorId, groupName);
			}
		}
	}

	// defines a callback for when you discover the txt record of the service
	@Override public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
		if (!scanningForGroups())
			return;
		
		String groupType = record.get(FIELD_GROUP_TYPE);
		// Calling equals on groupTypeQuery means a record without the type key gives null and is
		// skipped instead of throwing.
		if (groupTypeQuery.equals(groupType)) {
			String groupCreatorId = device.deviceAddress;
			String groupName = record.get(FIELD_GROUP_NAME);
			String groupId = record.get(FIELD_GROUP_ID);
			
			Log.d(TAG, "found group record: " + groupType + ", " + groupName + ", " + groupId + ", " + device.deviceName);
			
			// save this in our map
			foundGroupIds.put(device.deviceAddress, groupId);
			foundGroupNames.put(device.deviceAddress, groupName);
			
			// Registers here only when the service response came first. Otherwise
			// onDnsSdServiceAvailable does it when the response arrives.
			if (pendingGroupCreatorIds.contains(groupCreatorId)) {
				checkGroup(groupId, groupCreatorId, groupName);
			}
		}
	}
	
	
	// callback for when we detect our connected peers
	@Override public void onPeersAvailable(WifiP2pDeviceList peers) {
		Log.e(TAG, "on peers available: " + currentGroup);

		for (WifiP2pDevice device : peers.getDeviceList()) {
			Log.e(TAG, "PEER: " + device.deviceAddress + " : " + device.status);
		}
		
		if (currentGroup == null)
			return;		
		
		// add expected peers
		if (currentGroup.thisDeviceIsOwner) {
			// rebuild the list of connected peer ids
			currentGroup.expectedPeers.clear();
			Log.d(TAG, "clearing expected peers");
			for (WifiP2pDevice device : peers.getDeviceList()) {
				String peerId = device.deviceAddress;
				int peerStatus = device.status;
				if (peerStatus == WifiP2pDevice.CONNECTED) {
					currentGroup.expectedPeers.add(peerId);
					Log.d(TAG, "adding expected peer: " + peerId);
				}
			}
		}
		
		// mark all peers for disconnect
		currentGroup.markAllPeersForDisconnect();
		
		// get up to date device info
		for (WifiP2pDevice device : peers.getDeviceList()) {
			String peerId = device.deviceAddress;
			int peerStatus = device.status;
			WifiPeer peer = currentGroup.getPeer(peerId);
			if (peer != null && peerStatus == WifiP2pDevice.CONNECTED) {
				peer.cancelMarkedDisconnect();
			}
		}
		
		// disconnect peers that weren't just updated
		currentGroup.disconnectMarkedPeers();
	}

	
	//***********************************************

	// info about network changes
	@Override public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
	}
	
	
	//***********************************************

	@Override public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Any other state, including a missing extra (-1), counts as disabled.
			wifiP2pEnabled = (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
			if (wifiP2pEnabled) {
				Log.d(TAG, "wifi action: p2p enabled");
			}
			else {
				Log.d(TAG, "wifi action: p2p disabled");
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			Log.d(TAG, "wifi action: peers changed state");
			wifiManager.requestPeers(wifiChannel, this);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			WifiP2pInfo p2pInfo = null;
			
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// Disconnections are ignored. Only a connected state updates the owner info.
			if (networkInfo.isConnected()) {
				Log.d(TAG, "wifi action: connection changed");
				if (currentGroup != null) {
					p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
					// Passes the owner's IP address as text and whether this device is the owner.
					currentGroup.setOwnerInfo(p2pInfo.groupOwnerAddress.getHostAddress(), p2pInfo.isGroupOwner);
				}
				else {
					Log.e(TAG, "current group is null, but just received new connection info");
				}
			}
			
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// respond to new device info
			Log.d(TAG, "wifi action: set this device");
			WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			
			// Overwritten on every broadcast, unlike thisDeviceName.
			thisDeviceId = device.deviceAddress;
			
			// keep whatever custom display name we set when we first started searching or hosting group
			if (thisDeviceName == null)
				thisDeviceName = device.deviceName;
		}
	}


	//***********************************************
	// public methods
	
	public void disconnectPlayerFromOthers(String disconnectingPeerId)
	{		
		WifiGroup group = currentGroup;
		if (group == null) {
			Log.e(TAG, "trying to disconnect a local player, but current room is null");
			return;
		}
		
		group.disconnectPeer( group.getPeer(disconnectingPeerId) );
	}
	


	public void finishMatchmaking()
	{
		Log.d(TAG, "finishing matchmaking");
		
		// tell all the members that this group is done matchmaking
		if (currentGroup != null)
			currentGroup.finishMatchmaking();
		
		// Five retries here, where the error paths use zero.
		stopSearchingForGroups(5);
		stopBroadcastingHostedGroup(5);		// remove from list of available channels
	}


	/**
	 * Fires DELETED for every group, including the current one, before forgetting them all.
	 */
	public void removeAllGroups()
	{
		Log.d(TAG, "removing all groups");
		
		for (Map.Entry<String, WifiGroup> entry : groups.entrySet()) {
		    WifiGroup group = entry.getValue();
		    group.disconnectAll();
		    
		    // trigger origin event
		    final int DELETED = 0;
		    OriginJNIFunctions.originLocalPlayerChangedState(group.getCreatorId(), group.getCreatorName(), DELETED);
		}

		groups.clear();
		currentGroup = null;
	}


	/**
	 * Returns thisDeviceId, or an empty string if p2p is off, the device id is unknown or a group
	 * is already current.
	 */
	public String startNewGroup(String groupType, String groupName)
	{
		if (!wifiP2pEnabled) {
			error(ERROR_WIFI_NOT_ENABLED, true, true, false);
			return "";
		}
		
		if (thisDeviceId == null) {
			error(ERROR_DEVICE_ID_IS_NULL, true, true, false);
			return "";
		}
		
		if (currentGroup != null) {
			error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
			return "";
		}

		// destroy any previous groups
		removeAllGroups();

		// stop any searches
		stopSearchingForGroups(0);
		
		// create new wifi group
		currentGroup = addNewGroup();
		currentGroup.groupType = groupType;
		currentGroup.groupName = groupName;
		// The creator name is captured here, before thisDeviceName is replaced with groupName
		// below.
		currentGroup.setGroupCreator(thisDeviceId, thisDeviceName);

		// save the group name for later
		thisDeviceName = groupName;
		
		createHostedGroup(5);

		// broadcast this group so other players know it's here
		broadcastHostedGroup(5);
		
		// return the unique group id
		return thisDeviceId;
	}


	/**
	 * Returns thisDeviceId at once while the requests finish asynchronously. Failures retry with
	 * numRetries-1, then report to matchmaking without ending the match.
	 */
	public String startSearchingForGroups(String groupType, String groupName, int numRetries)
	{
		if (!wifiP2pEnabled) {
			error(ERROR_WIFI_NOT_ENABLED, false, true, false);
			return "";
		}
		
		if (thisDeviceId == null) {
			error(ERROR_DEVICE_ID_IS_NULL, false, true, false);
			return "";
		}

		// remove all groups
		removeAllGroups();

		// stop any searches
		stopSearchingForGroups(0);
		
		// Set before the async calls so discovery callbacks are accepted from now on. The stop
		// call above has just cleared it.
		groupTypeQuery = groupType;
		
		// keep track of this for broadcastHostedGroup
		thisDeviceName = groupName;
		
		Log.d(TAG, "searching for nearby wifi groups: " + groupType);
		wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onFailure(int errorCode) {
				Log.e(TAG, "checkForGroups: clearServiceRequests failure: " + groupTypeQuery + ", " + errorCode);
				// This clears groupTypeQuery, which the retry sets again.
				stopSearchingForGroups(0);
				if (numRetries > 0)
					startSearchingForGroups(groupType, groupName, numRetries-1);
				else
					error(ERROR_CLEAR_SERVICE_REQUESTS, false, true, false);
			}
			@Override public void onSuccess() {
		
				// The request has no type, so every DNS-SD service is reported. The callbacks
				// filter them by groupTypeQuery.
				WifiP2pDnsSdServiceRequest request = WifiP2pDnsSdServiceRequest.newInstance();
				
				wifiManager.addServiceRequest(wifiChannel, request, new WifiP2pManager.ActionListener() {
					@Override public void onFailure(int errorCode) {
						Log.e(TAG, "checkForGroups: addServiceRequest failure: " + groupTypeQuery + ", " + errorCode);
						stopSearchingForGroups(0);
						if (numRetries > 0)
							startSearchingForGroups(groupType, groupName, numRetries-1);
						else
							error(ERROR_ADD_SERVICE_REQUEST, false, true, false);
					}
					@Override public void onSuccess() {
						wifiManager.discoverServices(wifiChannel, new WifiP2pManager.ActionListener() {
							@Override public void onFailure(int errorCode) {
								Log.e(TAG, "checkForGroups: discoverServices failure: " + groupTypeQuery + ", " + errorCode);
								stopSearchingForGroups(0);
								if (numRetries > 0)
									startSearchingForGroups(groupType, groupName, numRetries-1);
								else
									error(ERROR_DISCOVER_SERVICES, false, true, false);
							}
							@Override public void onSuccess() { /* nothing to do here */ }
						});
					}
				});
			}
		});
		
		
		// return our unique device id
		return thisDeviceId;
	}


	public void stopBroadcastingHostedGroup(int numRetries) {
		// don't do anything if we aren't broadcasting
		if (!broadcastingHostedGroup)
			return;

		Log.d(TAG, "stop broadcasting wifi group (tries left: " + numRetries + ")");
		
		// Cleared before the async call so a new broadcast can start at once.
		broadcastingHostedGroup = false;
		
		wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() { /* nothing to do here */ }
			@Override public void onFailure(int errorCode) {
				Log.d(TAG, "endMatch: clearLocalServices failure: " + errorCode + ", tries left: " + numRetries);
				// The flag is set again so the retry passes the guard above, unless a new
				// broadcast has started since.
				if (numRetries > 0 && !broadcastingHostedGroup) {
					broadcastingHostedGroup = true;
					stopBroadcastingHostedGroup(numRetries-1);		// retry
				}
			}
		});
	}

	public void stopSearchingForGroups(int numRetries) {
		if (groupTypeQuery == null)
			return;
		
		Log.d(TAG, "stop searching for nearby wifi groups");
		
		foundGroupIds.clear();
		foundGroupNames.clear();
		pendingGroupCreatorIds.clear();

		// Cleared before the async calls so discovery callbacks stop being handled right away.
		// A retry sets it back first, so the guard above lets it through.
		final String query = groupTypeQuery;
		groupTypeQuery = null;
		
		wifiManager.stopPeerDiscovery(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() { /* nothing to do here */ }
			@Override public void onFailure(int errorCode) {
				Log.d(TAG, "endMatch: stopPeerDiscovery failure: " + errorCode + ", tries left: " + numRetries);
				if (numRetries > 0 && groupTypeQuery == null) {
					groupTypeQuery = query;
					stopSearchingForGroups(numRetries-1);		// retry
				}
			}
		});
		wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
			@Override public void onSuccess() { /* nothing to do here */ }
			@Override public void onFailure(int errorCode) {
				Log.d(TAG, "endMatch: clearServiceRequests failure: " + errorCode + ", tries left: " + numRetries);
				if (numRetries > 0 && groupTypeQuery == null) {
					groupTypeQuery = query;
					stopSearchingForGroups(numRetries-1);		// retry
				}
			}
		});
	}

}
