// Stands in for the vendor's websocket for live readings: a STOMP endpoint at
// ws://127.0.0.1:<port>/websocket/websocket (CONNECT, SUBSCRIBE /device/data.{deviceId}, and a
// MESSAGE with the latest DeviceDataBean JSON at each new reading).
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class StompServer extends WebSocketServer {
    /** Per connection: subscription id -> destination. */
    private final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong messageId = new AtomicLong();

    StompServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    /** Starts the server and waits until it listens. */
    void begin() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("websocket server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/websocket/websocket")) {
            conn.close(1008, "unknown path");
            return;
        }
        subscriptions.put(conn, new ConcurrentHashMap<>());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (String frame : message.split("\0")) {
            frame = frame.replaceFirst("^[\r\n]+", "");
            if (!frame.isEmpty()) {
                frame(conn, frame);
            }
        }
    }

    private void frame(WebSocket conn, String frame) {
        int headEnd = frame.indexOf("\n\n");
        String head = (headEnd < 0 ? frame : frame.substring(0, headEnd)).replace("\r", "");
        String[] lines = head.split("\n");
        String command = lines[0].trim();
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0 && !headers.containsKey(lines[i].substring(0, c))) {
                // Header values are stored raw: the escapes that STOMP 1.1 and 1.2 define for
                // header values, such as \c for a colon or \n for a line break, are not decoded
                // here. Where a header repeats, only its first value is kept, which matches the
                // STOMP 1.2 rule.
                headers.put(lines[i].substring(0, c), lines[i].substring(c + 1));
            }
        }
        Map<String, String> subs = subscriptions.get(conn);
        switch (command) {
            case "CONNECT":
            case "STOMP": {
                String accept = headers.getOrDefault("accept-version", "1.0");
                String version = accept.contains("1.2") ? "1.2" : accept.contains("1.1") ? "1.1" : "1.0";
                send(conn, "CONNECTED\nversion:" + version + "\nheart-beat:0,0\n\n");
                break;
            }
            case "SUBSCRIBE":
                if (subs != null && headers.get("destination") != null) {
                    // STOMP 1.1 and 1.2 require an id header on SUBSCRIBE, but this stub does not
                    // reject a frame without one. It keys the subscription by its destination
                    // instead, so a second id-less SUBSCRIBE to the same destination replaces the
                    // first.
                    subs.put(headers.getOrDefault("id", headers.get("destination")), headers.get("destination"));
                }
                break;
            case "UNSUBSCRIBE":
                if (subs != null && headers.get("id") != null) {
                    subs.remove(headers.get("id"));
                }
                break;
            case "DISCONNECT":
                if (headers.get("receipt") != null) {
                    send(conn, "RECEIPT\nreceipt-id:" + headers.get("receipt") + "\n\n");
                }
                conn.close();
                break;
            default:
                break;
        }
    }

    private static void send(WebSocket conn, String frame) {
        if (conn.isOpen()) {
            conn.send(frame + "\0");
        }
    }

    /** Sends the body to every subscriber of that destination. */
    void publish(String destination, String body) {
        for (Map.Entry<WebSocket, Map<String, String>> e : subscriptions.entrySet()) {
            for (Map.Entry<String, String> sub : e.getValue().entrySet()) {
                if (sub.getValue().equals(destination)) {
                    // The subscription's ack header is never read, so every MESSAGE goes out as if
                    // in auto mode with no ack header. ACK, NACK, SEND and transaction frames fall
                    // to the default branch and get no reply or ERROR frame.
                    send(e.getKey(), "MESSAGE\ndestination:" + destination + "\nsubscription:" + sub.getKey()
                            + "\nmessage-id:" + messageId.incrementAndGet() + "\ncontent-type:application/json\n\n" + body);
                }
            }
        }
    }
}
