/*
 * Wraps one TCP socket to another device in data streams and reads length-prefixed packets from
 * it: a 4-byte big-endian size followed by that many bytes. A channel is created around a socket
 * and may later be bound to a WifiPeer through identify. It records whether its handshake went out
 * and whether the socket came from accepting on a server socket. readPacket and disconnect share
 * the instance lock, so one thread can poll for packets while another closes the connection.
 */
package com.obritra;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WifiCommunicationChannel {
    public static final String TAG = "wifi_channel";

    public DataOutputStream output;
    public DataInputStream input;
    public Socket socket;
    public String address;
    public InetAddress inetAddress;

    private boolean _createdByServerSocket;
    private WifiPeer peer;

    private boolean _handShakeSent;

    /**
     * The fields are cleared first because setSocket ignores a call when a socket is already set;
     * the flag is passed on as the createdByServerSocket value.
     */
    public WifiCommunicationChannel(Socket s, boolean _createByServerSocket) {
        _createdByServerSocket = false;
        peer = null;

        socket = null;
        output = null;
        input = null;
        address = null;
        inetAddress = null;

        _handShakeSent = false;

        setSocket(s, _createByServerSocket);
    }

    public boolean createdByServerSocket() {
        return _createdByServerSocket;
    }

    public void disconnect() {
        // The socket is closed first, outside the lock, so a read blocked in readPacket ends.
        // The rest is synchronized with readPacket, and the fields are nulled even if a close
        // fails, so later reads return null.
        Socket s = socket;
        try {
            if(s != null) {
                s.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized(this) {
            try {
                if(output != null) {
                    output.close();
                }
                if(input != null) {
                    input.close();
                }
                if(socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
            input = null;
            socket = null;
        }
    }

    public WifiPeer getPeer() {
        return peer;
    }

    public boolean handShakeSent() {
        return _handShakeSent;
    }

    public boolean identified() {
        if(peer != null) {
            return true;
        }
        return false;
    }

    /**
     * Links both ways: the channel keeps the peer and the peer is given this channel. p must not
     * be null.
     */
    public void identify(WifiPeer p) {
        peer = p;
        peer.setChannel(this);
    }

    /**
     * Polls without waiting for a new packet: it returns null unless more than 4 bytes are
     * available, that is, the size plus at least one data byte. Once a size has been read it
     * blocks until the whole payload has arrived, because returning early would leave the stream
     * in the middle of a packet.
     */
    public byte [] readPacket() {
        // This check runs without the lock. It is repeated inside the lock because disconnect may
        // null input in between.
        if(input == null) {
            return null;
        }

        try {
            synchronized(this) {
                if(input == null || input.available() <= 4) {
                    return null;
                }

                int packetSize = input.readInt();//read int of packet len
                // Sizes outside 1 to 1048576 bytes (1 MiB) are treated as a broken stream: the
                // match ends with code 1 and the payload is not read.
                if(packetSize < 1 || packetSize > 1048576) {
                    Log.e(TAG, "packet error, got size: " + packetSize);
                    OriginJNIFunctions.originOnMatchEnd(1);
                    OriginJNIFunctions.originOnMatchMakingError("Error: got packet size 0.");
                    return null;
                }

                byte [] data = new byte[packetSize];
                int idx;
                for (idx=0; idx < packetSize; idx++) {
                    int c = input.read();
                    // -1 means the stream ended partway through the payload.
                    if(c == -1) {
                        Log.e(TAG, "error reading packet. got -1. probably disconnected");
                        OriginJNIFunctions.originOnMatchEnd(1);
                        OriginJNIFunctions.originOnMatchMakingError("Error: error reading packet data.");
                        return null;
                    }
                    data[idx] = (byte)c;
                }
                if(idx != packetSize) {
                    Log.e(TAG, "error reading packet. tried to read " + packetSize + " bytes, but actually read " + idx + " bytes.");
                    OriginJNIFunctions.originOnMatchEnd(1);
                    return null;
                }
                return data;
            }
        } catch (IOException e) {
            Log.e(TAG, "error receiving packet");
            // A socket that disconnect closed ends the read on purpose. Any other failure drops
            // the link and ends the match.
            Socket s = socket;
            if(s != null && !s.isClosed()) {
                disconnect();
                OriginJNIFunctions.originOnMatchEnd(1);
                OriginJNIFunctions.originOnMatchMakingError("Error: error receiving packet.");
            }
        }
        return null;
    }

    public void setHandShakeSent() {
        _handShakeSent = true;
    }

    public void setSocket(Socket s, boolean architectureIsServerSocket) {
        if(s == null) {
            Log.e(TAG, "trying to set channel socket to a null one");
            return;
        }
        // A channel keeps its first socket, and a later one is ignored rather than replacing it.
        if(socket != null) {
            Log.e(TAG, "trying to set channel socket, but it already has one");
            return;
        }
        socket = s;
        _createdByServerSocket = architectureIsServerSocket;

        inetAddress = socket.getInetAddress();
        address = inetAddress.getHostAddress();

        // If either stream cannot be opened the error is only printed; input then stays null, so
        // readPacket returns null.
        try {
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes WifiGroup.ANDROID_HEADER as a 4-byte big-endian int. output must be non-null, which
     * requires setSocket to have opened the streams.
     */
    public void writeAndroidHeader() {
        try {
            output.writeInt(WifiGroup.ANDROID_HEADER);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
