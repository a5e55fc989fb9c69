/*
 * Plays the other device of a Wi-Fi P2P match against WiFiP2PHandler over real loopback sockets,
 * while ShadowWifiP2pServices counts the platform P2P calls. Broadcasts set the P2P state, this
 * device's identity and a formed group whose owner address is the loopback. The helpers connect as
 * a member to this device's group, or accept this device as a member. They then perform the
 * identity handshake and swap length-prefixed match data, while told and the engine records show
 * which peer states and errors reached the engine.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import host.ShadowWifiP2pServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public class WifiMatchTest extends AppTest {
    /**
     * MAC-style ids for this device and for the peer that the test plays.
     */
    private static final String ME = "02:00:00:00:00:01", OTHER = "02:00:00:00:00:02";
    private WiFiP2PHandler wifi;
    private DataInputStream in;
    private DataOutputStream out;

    @Before
    public void launchWithP2pEnabled() {
        ShadowWifiP2pServices.reset();
        launch();
        wifi = activity.wifiP2PHandler;
        // Cleared so this device's id and name come from the broadcast below.
        WifiGroupManager.thisDeviceId = null;
        WifiGroupManager.thisDeviceName = null;
        setP2pEnabled(true);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(ME, "My phone")));
    }

    @After
    public void endMatch() {
        // Ends any match the test left open.
        wifi.endMatch();
        idle();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private void setP2pEnabled(boolean enabled) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    }

    private static WifiP2pDevice device(String address, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        return device;
    }

    /** The P2P group stands; its owner's address is this machine's loopback. */
    private void connectionBroadcast(boolean thisDeviceIsOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = thisDeviceIsOwner;
        // A loopback owner address lets both roles meet on this machine at WifiGroup.PORT.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    private static int told(String peerId, int state) {
        int count = 0;
        for (Object[] call : engine("originLocalPlayerChangedState")) {
            // Counts calls naming peerId as their first argument and state as their third; the
            // tests expect 1 when a host is found, 3 after the handshake, 4 when a member is
            // dropped and 0 after leaving.
            count += (call[0].equals(peerId) && call[2].equals(state)) ? 1 : 0;
        }
        return count;
    }

    private static String lastMatchMakingError() {
        // The message of the most recent matchmaking error; fails if there is none.
        return (String) engine("originOnMatchMakingError").get(engine("originOnMatchMakingError").size() - 1)[0];
    }

    /** The other device's side of a link: reads this device's identity, then sends its own. */
    private void handshake(Socket socket, String name) throws Exception {
        // A 10-second read timeout makes a stalled link fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // This device speaks first: the header, its id, then its name, which is read but not
        // checked.
        assertEquals(WifiGroup.ANDROID_HEADER, in.readInt());
        assertEquals(ME, in.readUTF());
        in.readUTF();
        out.writeInt(WifiGroup.ANDROID_HEADER);
        out.writeUTF(OTHER);
        out.writeUTF(name);
        out.flush();
        // Waits until the engine has been told once that OTHER reached state 3.
        await(() -> told(OTHER, 3) == 1);
    }

    /** Match data both ways: framed to the other device, and from it to the engine. */
    private void exchangeMatchData() throws Exception {
        wifi.sendMatchData(new byte[] {1, 2, 3}, true, new String[] {OTHER});
        // Each packet is a big-endian int length followed by that many bytes, as DataOutputStream
        // writes it.
        assertEquals(3, in.readInt());
        byte[] got = new byte[3];
        in.readFully(got);
        assertArrayEquals(new byte[] {1, 2, 3}, got);

        out.writeInt(2);
        out.write(new byte[] {9, 8});
        out.flush();
        // Data from OTHER reaches the engine with OTHER's id and the bytes, without their length.
        await(() -> engine("originOnMatchData").size() == 1);
        assertEquals(OTHER, engine("originOnMatchData").get(0)[0]);
        assertArrayEquals(new byte[] {9, 8}, (byte[]) engine("originOnMatchData").get(0)[1]);
    }

    private void hostWithMember() throws Exception {
        // Starting a room returns this device's own id.
        assertEquals(ME, wifi.startLocalMatchRoom("race", "Room A"));
        idle();
        connectionBroadcast(true);
        Socket member = new Socket();
        // The port may not be open yet, so connecting is retried up to 50 times, 100 ms apart; a
        // socket whose connect failed cannot be reused, hence a new one each time.
        for (int attempt = 0; !member.isConnected(); attempt++) {
            try {
                member.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiGroup.PORT), 1000);
            } catch (IOException e) {
                assertTrue(attempt < 50);
                Thread.sleep(100);
                member = new Socket();
            }
        }
        handshake(member, "Member");
    }

    /**
     * Lowercase hex of the text's bytes, two digits each, so that 't=' becomes 743d; the service
     * record is matched in this form.
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void hostAdvertisesTakesAMemberExchangesDataAndDropsIt() throws Exception {
        hostWithMember();
        assertEquals(1, ShadowWifiP2pServices.callCount("createGroup"));
        String record = ShadowWifiP2pServices.localServices.get(0).getSupplicantQueryList().toString();
        for (String field : new String[] {"t=race", "n=Room A", "i=" + WifiGroupManager.instance.getCurrentGroup().groupId}) {
            assertTrue(record.contains(hex(field)));
        }

        exchangeMatchData();
        wifi.disconnectPlayerFromOthers(OTHER);
        // End of stream: the member's socket was closed.
        assertEquals(-1, in.read());
        assertEquals(1, told(OTHER, 4));

        // Once matchmaking is finished the group takes no new members.
        wifi.finishMatchmaking();
        // The late connection is closed without a handshake, so its first read sees end of stream.
        try (Socket late = new Socket(InetAddress.getLoopbackAddress(), WifiGroup.PORT)) {
            late.setSoTimeout(10000);
            assertEquals(-1, late.getInputStream().read());
        }
    }

    @Test
    public void aPeerListWithoutTheMemberDropsIt() throws Exception {
        hostWithMember();
        // After a peers-changed broadcast, OTHER is dropped with state 4 and its socket is closed.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

        assertEquals(1, told(OTHER, 4));
        assertEquals(-1, in.read());
    }

    @Test
    public void memberFindsAGroupJoinsItExchangesDataAndLeaves() throws Exception {
        wifi.findWifiServers("race", "Me");
        idle();
        assertEquals(1, ShadowWifiP2pServices.callCount("discoverServices"));
        Map<String, String> record = Map.of("t", "race", "n", "Room B", "i", "group-b");
        // The service response before its TXT record, then another host's the other way round.
        ShadowWifiP2pServices.serviceResponseListener.onDnsSdServiceAvailable("race", "_presence._tcp.local.", device(OTHER, "Host"));
        ShadowWifiP2pServices.txtRecordListener.onDnsSdTxtRecordAvailable("race._presence._tcp.local.", record, device(OTHER, "Host"));
        ShadowWifiP2pServices.serviceResponseListener.onDnsSdServiceAvailable("race", "_presence._tcp.local.", device(OTHER, "Host"));
        ShadowWifiP2pServices.txtRecordListener.onDnsSdTxtRecordAvailable("x", Map.of("t", "race", "n", "Room C", "i", "group-c"), device("02:00:00:00:00:03", "Other"));
        ShadowWifiP2pServices.serviceResponseListener.onDnsSdServiceAvailable("race", "_presence._tcp.local.", device("02:00:00:00:00:03", "Other"));
        // OTHER's service response came twice, yet each host is reported found once, whichever of
        // its two callbacks came first.
        assertEquals(1, told(OTHER, 1));
        assertEquals(1, told("02:00:00:00:00:03", 1));
        // The found event carries the room name from the TXT record as its second argument.
        assertEquals("Room B", engine("originLocalPlayerChangedState").get(0)[1]);

        try (ServerSocket owner = new ServerSocket()) {
            // Reuse lets the fixed port be bound again while earlier connections on it linger in
            // TIME_WAIT.
            owner.setReuseAddress(true);
            owner.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiGroup.PORT));
            wifi.connectToWifiServer(OTHER);
            idle();
            assertEquals(1, ShadowWifiP2pServices.callCount("connect"));
            // As a member, this device connects to the loopback owner address, which the test's
            // ServerSocket accepts.
            connectionBroadcast(false);
            owner.setSoTimeout(10000);
            handshake(owner.accept(), "Host");
            exchangeMatchData();

            wifi.endMatch();
            idle();
            // Leaving reports state 0 for OTHER and closes the link.
            assertEquals(1, told(OTHER, 0));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void aPacketStalledMidwayEndsQuietlyOnDisconnectAndEndsTheMatchOnAReset() throws Exception {
        // Backlog 1 on a free loopback port; each pass connects once and accepts that connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The quiet disconnect runs first, so the single match end counted on the reset pass
            // comes from the reset alone.
            for (boolean reset : new boolean[] {false, true}) {
                try (Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    WifiCommunicationChannel channel = new WifiCommunicationChannel(server.accept(), true);
                    DataOutputStream stalled = new DataOutputStream(other.getOutputStream());
                    // Announces 10 bytes but sends only 2, so the reader blocks inside the
                    // payload.
                    stalled.writeInt(10);
                    stalled.write(new byte[] {1, 2});
                    stalled.flush();
                    // More than 4 bytes means the length and some payload have arrived before
                    // reading starts.
                    while (channel.input.available() <= 4) {
                        Thread.sleep(5);
                    }
                    Thread reader = new Thread(channel::readPacket);
                    reader.start();
                    // Gives the reader time to block on the missing 8 bytes.
                    Thread.sleep(200);
                    if (reset) {
                        // A zero linger makes close send a reset instead of a normal close.
                        other.setSoLinger(true, 0);
                        other.close();
                    } else {
                        // disconnect runs on its own thread, so a hang would show as a live thread
                        // instead of a stuck test.
                        Thread closer = new Thread(channel::disconnect);
                        closer.start();
                        closer.join(5000);
                        assertFalse(closer.isAlive());
                    }
                    reader.join(5000);
                    assertFalse(reader.isAlive());
                    // Either way the reader ends and the channel drops its input stream.
                    assertNull(channel.input);
                    assertEquals(reset ? 1 : 0, engine("originOnMatchEnd").size());
                }
            }
        }
    }

    @Test
    public void errorsEndTheMatchWithTheirOwnCodes() {
        setP2pEnabled(false);
        assertEquals("", wifi.startLocalMatchRoom("race", "Room"));
        // The match end carries code 1 as its only argument.
        assertArrayEquals(new Object[] {1}, engine("originOnMatchEnd").get(0));
        assertTrue(lastMatchMakingError().contains("Wifip2p is not enabled"));

        setP2pEnabled(true);
        wifi.connectToWifiServer("nobody");
        assertEquals(2, engine("originOnMatchEnd").size());
        assertTrue(lastMatchMakingError().contains("does not exist"));

        ShadowWifiP2pServices.setFailure("createGroup", WifiP2pManager.BUSY);
        wifi.startLocalMatchRoom("race", "Room");
        idle();
        // Six createGroup calls, the first plus retries, happen before the error is reported.
        assertEquals(6, ShadowWifiP2pServices.callCount("createGroup"));
        assertTrue(lastMatchMakingError().startsWith("Error 4:"));
        assertEquals(3, engine("originOnMatchEnd").size());

        wifi.endMatch();
        ShadowWifiP2pServices.setFailure("discoverServices", WifiP2pManager.ERROR);
        wifi.findWifiServers("race", "Me");
        idle();
        // Service discovery likewise tries six times before its error.
        assertEquals(6, ShadowWifiP2pServices.callCount("discoverServices"));
        assertTrue(lastMatchMakingError().startsWith("Error 7:"));
    }
}
