/*
 * Stand-in for the STOMP client library's Stomp factory. The only transport is Java-WebSocket, so
 * the class argument (org.java_websocket.WebSocket.class) chooses nothing.
 */
package ua.naiksoftware.stomp;

import java.util.Map;

import ua.naiksoftware.stomp.client.StompClient;

public class Stomp {

    public static StompClient over(Class clazz, String uri, Map<String, String> connectHttpHeaders) {
        return new StompClient(uri, connectHttpHeaders);
    }
}
