/*
 * Stand-in for the STOMP client library's StompClient (RxJava 1 API): a small STOMP 1.2 client over
 * Java-WebSocket. connect() opens the socket with the handshake headers and sends CONNECT; on the
 * server's CONNECTED it sends the SUBSCRIBE frames asked for so far and reports OPENED; disconnect()
 * closes the socket. Events and messages are emitted on the socket's thread.
 */
package ua.naiksoftware.stomp.client;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import ua.naiksoftware.stomp.LifecycleEvent;

public class StompClient {
    private final String uri;
    private final Map<String, String> connectHttpHeaders;
    private final PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
    private final PublishSubject<StompMessage> messages = PublishSubject.create();
    // SUBSCRIBE frames waiting for CONNECTED
    private final List<String> pending = new ArrayList<>();
    private WebSocketClient socket;
    private boolean connected;
    private int nextId;

    public StompClient(String uri, Map<String, String> connectHttpHeaders) {
        this.uri = uri;
        this.connectHttpHeaders = connectHttpHeaders;
    }

    public void connect() {
        final URI address = URI.create(uri);
        Map<String, String> headers = new HashMap<>();
        if (connectHttpHeaders != null) {
            for (Map.Entry<String, String> header : connectHttpHeaders.entrySet()) {
                if (header.getValue() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
        }
        socket = new WebSocketClient(address, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("CONNECT\naccept-version:1.1,1.2\nhost:" + address.getHost() + "\n\n\0");
            }

            @Override
            public void onMessage(String text) {
                for (String frame : text.split("\0")) {
                    // heart-beats and the line ends between frames are bare newlines
                    frame = frame.replace("\r\n", "\n").replaceFirst("^\n+", "");
                    if (!frame.isEmpty()) {
                        onFrame(StompMessage.parse(frame));
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                synchronized (StompClient.this) {
                    connected = false;
                }
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
            }

            @Override
            public void onError(Exception ex) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, ex));
            }
        };
        socket.connect();
    }

    private void onFrame(StompMessage frame) {
        if ("CONNECTED".equals(frame.getCommand())) {
            synchronized (this) {
                connected = true;
                for (String subscribe : pending) {
                    socket.send(subscribe);
                }
                pending.clear();
            }
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
        } else if ("MESSAGE".equals(frame.getCommand()) && socket.isOpen()) {
            messages.onNext(frame);
        } else if ("ERROR".equals(frame.getCommand())) {
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                    new Exception(frame.findHeader("message") + " " + frame.getPayload())));
        }
    }

    /** Closes the socket: no message is passed on after it, and the lifecycle then reports CLOSED. */
    public void disconnect() {
        if (socket != null) {
            socket.close();
        }
    }

    public Observable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    /** Subscribes to a destination; the observable emits each MESSAGE frame sent to it. */
    public Observable<StompMessage> topic(final String destination) {
        final String id;
        synchronized (this) {
            id = String.valueOf(nextId++);
            String subscribe = "SUBSCRIBE\nid:" + id + "\ndestination:" + destination + "\n\n\0";
            if (connected) {
                socket.send(subscribe);
            } else {
                pending.add(subscribe);
            }
        }
        return messages.filter(new Func1<StompMessage, Boolean>() {
            @Override
            public Boolean call(StompMessage message) {
                return id.equals(message.findHeader("subscription"))
                        || destination.equals(message.findHeader("destination"));
            }
        });
    }
}
