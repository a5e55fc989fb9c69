/*
 * Opens the group's TCP links on background threads once setOwnerInfo learns who owns the group.
 * The owner runs an accept loop with one link thread per member; a member retries a connection to
 * the owner and then runs its link on that same thread. Each link thread swaps identities,
 * registers the peer by device id in a concurrent map, and hands incoming packets to the engine
 * while this group is the listener's current one. sendData writes from the caller's thread,
 * locking each channel's output against the handshake. disconnectAll closes the port and every
 * link, and lets setOwnerInfo open links again.
 */
package com.obritra;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One local match group: its advertised type and name, its creator, and the data links to its
 * peers. The P2P group's owner listens on PORT and takes its members' connections; a member
 * connects to the owner. Each link starts with the android header and the sender's identity
 * (device id and name), then carries packets framed as a 4-byte length and the payload.
 */
public class WifiGroup {
    public static final String TAG = "wifi_group";
    /**
     * The owner binds this port and members dial it, so both sides must use the same value.
     */
    public static final int PORT = 38240;
    /**
     * The first int each side writes and expects on a link; any other first value closes that
     * link.
     */
    public static final int ANDROID_HEADER = 0x44FF040F;

    // WifiPeer's status codes that the engine is told of
    private static final int PEER_CONNECTED = 3;
    /**
     * The codes passed both to WifiPeer.setStatus and to the engine.
     */
    private static final int PEER_DISCONNECTED = 4;

    /**
     * A new random UUID for each group instance.
     */
    public String groupId;
    public String groupType;
    public String groupName;
    /**
     * Updated on every setOwnerInfo call, even when the links are already open.
     */
    public boolean thisDeviceIsOwner;
    public HashSet<String> expectedPeers;

    private final WifiGroupListener listener;
    /**
     * Keyed by the device id received in the handshake. The map is concurrent because link threads
     * add to it while other threads iterate and remove.
     */
    private final Map<String, WifiPeer> peers = new ConcurrentHashMap<>();
    private String creatorId;
    private String creatorName;
    private ServerSocket serverSocket;
    /**
     * Read and written only inside the synchronized setOwnerInfo and disconnectAll.
     */
    private boolean linksOpened;
    /**
     * These flags are volatile because the accept and link threads read them while other threads
     * set them.
     */
    private volatile boolean acceptingMembers = true;
    private volatile boolean closed;

    public WifiGroup(WifiGroupListener groupListener) {
        listener = groupListener;
        groupId = UUID.randomUUID().toString();
        expectedPeers = new HashSet<String>();
    }

    public void setGroupCreator(String id, String name) {
        creatorId = id;
        creatorName = name;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public boolean wasCreatedBy(String peerId) {
        // A group with no creator set matches nobody, including a null id.
        return creatorId != null && creatorId.equals(peerId);
    }

    public WifiPeer getPeer(String peerId) {
        // Guards the lookup because ConcurrentHashMap.get throws on a null key; a null id answers
        // null instead.
        return (peerId == null) ? null : peers.get(peerId);
    }

    /**
     * Called once the P2P connection stands. Opens the data links once: the owner listens for its
     * members, a member connects to the owner's address.
     */
    public synchronized void setOwnerInfo(final String ownerAddress, boolean isOwner) {
        thisDeviceIsOwner = isOwner;
        // Later calls open no second port and start no second connection.
        if (linksOpened) {
            return;
        }
        linksOpened = true;
        // Clears the flag that disconnectAll set, so a reopened group's threads run again.
        closed = false;

        if (isOwner) {
            try {
                serverSocket = new ServerSocket();
                // Address reuse is set before bind, so the port can be bound again soon after an
                // earlier group closed it.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                Log.e(TAG, "cannot listen for group members: " + e);
                // The engine is told the match ended with code 1 and gets an error message; no
                // accept thread is started.
                OriginJNIFunctions.originOnMatchEnd(1);
                OriginJNIFunctions.originOnMatchMakingError("Error: cannot listen for group members.");
                return;
            }
            startThread("wifi-group-accept", this::acceptMembers);
        } else {
            startThread("wifi-group-connect", () -> connectToOwner(ownerAddress));
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptMembers() {
        // A local copy, because disconnectAll nulls the field. Closing the socket makes accept
        // throw, and the loop then returns.
        ServerSocket server = serverSocket;
        while (!closed && server != null && !server.isClosed()) {
            try {
                final Socket socket = server.accept();
                // After finishMatchmaking, a new connection is accepted and closed at once, so the
                // member's link fails at the handshake.
                if (!acceptingMembers) {
                    Log.d(TAG, "matchmaking is finished, refusing a new member");
                    socket.close();
                    continue;
                }
                // Each member gets its own link thread, and this loop goes straight back to accept
                // the next one.
                startThread("wifi-group-link", () -> runLink(new WifiCommunicationChannel(socket, true), false));
            } catch (IOException e) {
                // Once the group is closed, the exception from closing the port is expected and
                // not logged.
                if (!closed) {
                    Log.e(TAG, "error accepting a group member: " + e);
                }
                return;
            }
        }
    }

    private void connectToOwner(String ownerAddress) {
        // The owner may still be opening its port, so the connection is tried a few times.
        for (int attempt = 0; attempt < 10 && !closed; attempt++) {
            try {
                Socket socket = new Socket();
                // Each try waits up to 2000 ms to connect, then pauses 500 ms. Ten tries take at
                // most about 25 seconds before the error below.
                socket.connect(new InetSocketAddress(ownerAddress, PORT), 2000);
                // runLink blocks for as long as the link lives; when it ends, this thread returns
                // without reconnecting.
                runLink(new WifiCommunicationChannel(socket, false), true);
                return;
            } catch (IOException e) {
                Log.d(TAG, "cannot reach the group owner yet: " + e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // An interrupt stops the tries without telling the engine.
                    return;
                }
            }
        }
        // A closed group gives up quietly; only an open one reports the failure with code 1.
        if (!closed) {
            Log.e(TAG, "cannot connect to the group owner at " + ownerAddress);
            OriginJNIFunctions.originOnMatchEnd(1);
            OriginJNIFunctions.originOnMatchMakingError("Error: cannot connect to the group owner.");
        }
    }

    /**
     * Exchanges identities over a new link, identifies its peer, then hands every packet from
     * that peer to the engine until the link is closed.
     */
    private void runLink(WifiCommunicationChannel channel, boolean peerIsOwner) {
        String peerId;
        String peerName;
        try {
            // Locks on the same stream object that sendData locks, so the handshake bytes never
            // interleave with a packet.
            synchronized (channel.output) {
                channel.writeAndroidHeader();
                // A null id or name is sent as an empty string, because writeUTF rejects null.
                channel.output.writeUTF(WifiGroupManager.thisDeviceId == null ? "" : WifiGroupManager.thisDeviceId);
                channel.output.writeUTF(WifiGroupManager.thisDeviceName == null ? "" : WifiGroupManager.thisDeviceName);
                channel.output.flush();
            }
            // Both sides write their identity before reading the other's, so neither waits on the
            // other to speak first.
            channel.setHandShakeSent();
            if (channel.input.readInt() != ANDROID_HEADER) {
                Log.e(TAG, "a link did not start with the android header, closing it");
                channel.disconnect();
                return;
            }
            peerId = channel.input.readUTF();
            peerName = channel.input.readUTF();
        } catch (IOException e) {
            Log.e(TAG, "error exchanging identities: " + e);
            channel.disconnect();
            return;
        }

        WifiPeer peer = new WifiPeer(peerId, peerName, channel.address);
        peer.isGroupOwner = peerIsOwner;
        // This flag is correct only if setGroupCreator ran before the link was made.
        peer.isGroupCreator = wasCreatedBy(peerId);
        channel.identify(peer);
        // A peer that reconnects with the same id replaces the old entry. The old link is closed,
        // but the engine is not told that it disconnected.
        WifiPeer previous = peers.put(peerId, peer);
        if (previous != null) {
            previous.disconnect();
        }
        peer.setStatus(PEER_CONNECTED);
        OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, PEER_CONNECTED);

        while (channel.input != null && !closed) {
            byte[] packet = channel.readPacket();
            // A null result is retried after a 5 ms pause, until the link's input is gone or the
            // group closes.
            if (packet == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // A group that is no longer current keeps reading its packets but drops them.
            if (listener.getCurrentGroup() == this) {
                OriginJNIFunctions.originOnMatchData(peer.id, packet);
            }
        }
    }

    /**
     * Sends one framed packet to each named peer that is connected. TCP delivers in order, so
     * every packet is guaranteed.
     */
    public void sendData(byte[] data, boolean doGuarantee, String[] playerIds) {
        // A null list sends nothing; an empty list loops zero times.
        if (playerIds == null) {
            return;
        }
        for (String playerId : playerIds) {
            WifiPeer peer = getPeer(playerId);
            WifiCommunicationChannel channel = (peer == null) ? null : peer.getChannel();
            // Peers that are unknown or not linked are logged and skipped; the rest still get the
            // packet.
            if (channel == null || channel.output == null) {
                Log.e(TAG, "trying to send match data to a peer that is not connected: " + playerId);
                continue;
            }
            try {
                synchronized (channel.output) {
                    // Each frame is the length as a 4-byte int, then the payload. For example, a
                    // 3-byte payload puts 7 bytes on the link.
                    channel.output.writeInt(data.length);
                    channel.output.write(data);
                    channel.output.flush();
                }
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "error sending match data to " + playerId + ": " + e);
            }
        }
    }

    /**
     * The group takes no new members from now on.
     */
    public void finishMatchmaking() {
        // Only the owner's accept loop reads this flag, and links already open keep running.
        acceptingMembers = false;
    }

    public void markAllPeersForDisconnect() {
        for (WifiPeer peer : peers.values()) {
            peer.markForDisconnect();
        }
    }

    public void disconnectMarkedPeers() {
        for (WifiPeer peer : peers.values()) {
            // Only peers still marked when this runs are dropped, each through disconnectPeer.
            if (peer.isMarkedForDisconnect()) {
                disconnectPeer(peer);
            }
        }
    }

    /**
     * Closes the peer's link, drops it from the group and tells the engine.
     */
    public void disconnectPeer(WifiPeer peer) {
        // remove(id, peer) succeeds only while the map still holds this exact object. A replaced
        // or already removed peer is skipped, so the engine hears of each disconnect once.
        if (peer == null || !peers.remove(peer.id, peer)) {
            return;
        }
        peer.disconnect();
        peer.setStatus(PEER_DISCONNECTED);
        OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, PEER_DISCONNECTED);
    }

    public synchronized void disconnectAll() {
        // Set first, so the accept and link threads stop and the port's closing is not logged as
        // an error.
        closed = true;
        linksOpened = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "error closing the group's port: " + e);
            }
            serverSocket = null;
        }
        // ConcurrentHashMap's iterator allows disconnectPeer to remove entries during the loop.
        for (WifiPeer peer : peers.values()) {
            disconnectPeer(peer);
        }
    }
}
