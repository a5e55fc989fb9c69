/*
 * Drives Networking requests against a local HTTP server on a free loopback port and checks what
 * the engine recorder was told. The server records each request's body, method and lowercased
 * headers in received, answers /fail with status 500 and no body, /chunked without a
 * Content-Length, and any other path with reply and its length. run starts a request, waits on the
 * main looper for its success or error event, and returns that request's events. events and ofType
 * pick those out of the recorded originOnRequestEvent calls by request id and type.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkingTest extends AppTest {
    /**
     * Event type codes, read from the second argument of each originOnRequestEvent call; the first
     * argument is the request id.
     */
    private static final int ERROR = 0, SUCCESS = 1, SEND_PROGRESS = 2, LOAD_PROGRESS = 3;

    private HttpServer server;
    private final Map<String, Object> received = new ConcurrentHashMap<>();
    /**
     * Not final: the chunked test swaps in a longer reply before its request.
     */
    private byte[] reply = "reply from the server".getBytes();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read before anything is sent back, so received already holds it when
                // the client gets its reply.
                received.put("body", in.readAllBytes());
            }
            // Only the first value of each header is kept, under its lowercased name; for example,
            // X-Game becomes x-game.
            exchange.getRequestHeaders().forEach((key, values) -> received.put(key.toLowerCase(), values.get(0)));
            received.put("method", exchange.getRequestMethod());
            if (exchange.getRequestURI().getPath().equals("/fail")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            // A length of 0 sends the reply chunked, with no Content-Length.
            boolean withLength = !exchange.getRequestURI().getPath().equals("/chunked");
            exchange.sendResponseHeaders(200, withLength ? reply.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The events of one request, once it ended in success or error. */
    private List<Object[]> run(int requestId, Networking request, String url) throws InterruptedException {
        request.execute(url);
        // The request runs to its end on its own thread before the main looper delivers anything.
        Thread.sleep(300);
        // Waits for the terminal event, success or error, for at most ten seconds via
        // AppTest.await.
        await(() -> events(requestId).stream().anyMatch(e -> (int) e[1] == SUCCESS || (int) e[1] == ERROR));
        // A further pause and idle deliver anything posted after the terminal event, so tests can
        // check that it came last.
        Thread.sleep(100);
        idle();
        return events(requestId);
    }

    private static List<Object[]> events(int requestId) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] e : engine("originOnRequestEvent")) {
            if ((int) e[0] == requestId) {
                found.add(e);
            }
        }
        return found;
    }

    private static List<Object[]> ofType(List<Object[]> events, int type) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] e : events) {
            if ((int) e[1] == type) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void postSendsBodyAndHeadersAndReportsProgressThenTheReply() throws Exception {
        byte[] body = new byte[250];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        String[] headers = {"X-Game", "origin", "X-Player", "42"};
        List<Object[]> events = run(7, new Networking(7, body, 250, false, headers, 4, true), url("/post"));
        assertEquals("POST", received.get("method"));

        assertArrayEquals(body, (byte[]) received.get("body"));
        assertEquals("origin", received.get("x-game"));
        assertEquals("42", received.get("x-player"));
        assertEquals("application/x-www-form-urlencoded", received.get("content-type"));

        List<Object[]> sent = ofType(events, SEND_PROGRESS);
        // The 250-byte body is reported sent at 0, 100, 200 and 250 bytes, each time against the
        // 250 total in the fifth argument.
        int[] expectedSent = {0, 100, 200, 250};
        assertEquals(expectedSent.length, sent.size());
        for (int i = 0; i < expectedSent.length; i++) {
            assertEquals(expectedSent[i], sent.get(i)[3]);
            assertEquals(250, sent.get(i)[4]);
        }
        assertTrue(ofType(events, LOAD_PROGRESS).size() >= 2);
        List<Object[]> success = ofType(events, SUCCESS);
        assertEquals(1, success.size());
        // The success event carries the whole reply as its third argument.
        assertArrayEquals(reply, (byte[]) success.get(0)[2]);
        assertEquals(SUCCESS, events.get(events.size() - 1)[1]);
    }

    @Test
    public void getWithoutContentLengthGivesTheBytesReadAsTheLastTotal() throws Exception {
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            big.write("0123456789".getBytes());
        }
        // 30 times ten digits gives a 300-byte reply.
        reply = big.toByteArray();
        List<Object[]> events = run(8, new Networking(8, new byte[0], 0, false, new String[0], 0, false), url("/chunked"));
        assertEquals("GET", received.get("method"));

        List<Object[]> load = ofType(events, LOAD_PROGRESS);
        Object[] last = load.get(load.size() - 1);
        assertEquals(300, last[5]);
        assertEquals(300, last[6]);
        // Without a Content-Length, the first load event's total is 0; by the last one, the total
        // is the 300 bytes read, equal to the loaded count beside it.
        assertEquals(0, load.get(0)[6]);
        List<Object[]> success = ofType(events, SUCCESS);
        assertEquals(1, success.size());
        assertArrayEquals(reply, (byte[]) success.get(0)[2]);
    }

    @Test
    public void unreachableAndMalformedUrlsGiveOneErrorEach() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once gives a port with no listener, so the request's
        // connection is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        List<Object[]> refused = run(9, new Networking(9, new byte[0], 0, false, new String[0], 0, false), "http://127.0.0.1:" + closedPort + "/");
        // Both failures must be reported once each as an error and never as a success.
        List<Object[]> malformed = run(10, new Networking(10, new byte[0], 0, false, new String[0], 0, false), "not a url");

        for (List<Object[]> events : List.of(refused, malformed)) {
            assertEquals(1, ofType(events, ERROR).size());
            assertEquals(0, ofType(events, SUCCESS).size());
        }
    }

    @Test
    public void anErrorStatusAfterTheBodyIsReportedAfterItsProgress() throws Exception {
        List<Object[]> events = run(12, new Networking(12, new byte[250], 250, false, new String[0], 0, true), url("/fail"));

        // The four send progress events of the 250-byte body still arrive before the 500 status is
        // reported.
        assertEquals(4, ofType(events, SEND_PROGRESS).size());
        assertEquals(1, ofType(events, ERROR).size());
        assertEquals(ERROR, events.get(events.size() - 1)[1]);
        assertEquals(0, ofType(events, SUCCESS).size());
    }

    @Test
    public void filesAreSentAsMultipartWithItsBoundary() throws Exception {
        run(11, new Networking(11, "a".getBytes(), 1, true, new String[0], 0, true), url("/files"));

        // A true fourth constructor argument sends the body as multipart form data with this fixed
        // boundary.
        assertEquals("multipart/form-data; boundary=0xFMhTmLbOuNdArY", received.get("content-type"));
    }
}
