// Stand-in for Android's Wi-Fi P2P service where Robolectric's WifiP2pManager does not answer:
// local services, service requests and discovery, peer discovery and the peer list. Each call
// answers as the service would, with success or with a failure reason that a test sets; it fakes
// no peer and no data (the DNS-SD listeners are kept so that a test can deliver what another
// device advertises).
package host;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pServices extends ShadowWifiP2pManager {
    private static final Map<String, Integer> failures = new HashMap<>();
    private static final Map<String, Integer> callCounts = new HashMap<>();
    public static final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
    public static WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener;
    public static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;

    /** From now on every call of the named method fails with this reason. */
    public static void setFailure(String method, int reason) {
        failures.put(method, reason);
    }

    /** How many times the named method was called. */
    public static int callCount(String method) {
        return callCounts.getOrDefault(method, 0);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        failures.clear();
        callCounts.clear();
        localServices.clear();
        peers = new WifiP2pDeviceList();
        serviceResponseListener = null;
        txtRecordListener = null;
    }

    /** Answers on the main looper, as the service's replies arrive; true when it succeeds. */
    private static boolean answer(String method, WifiP2pManager.ActionListener listener) {
        callCounts.merge(method, 1, Integer::sum);
        final Integer reason = failures.get(method);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (reason == null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(reason);
                }
            });
        }
        return reason == null;
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("createGroup", listener);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        answer("connect", listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("cancelConnect", listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        if (answer("addLocalService", listener)) {
            localServices.add(info);
        }
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        if (answer("clearLocalServices", listener)) {
            localServices.clear();
        }
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener) {
        answer("addServiceRequest", listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("clearServiceRequests", listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("discoverServices", listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("stopPeerDiscovery", listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        serviceResponseListener = servListener;
        txtRecordListener = txtListener;
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList current = new WifiP2pDeviceList(peers);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(current));
    }
}
