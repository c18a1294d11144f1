/*
 * Stand-in for the STOMP client library's StompMessage: one frame received from the server.
 */
package ua.naiksoftware.stomp.client;

import java.util.Map;

public class StompMessage {
    private final String command;
    private final Map<String, String> headers;
    private final String payload;

    StompMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    /**
     * Package-private and named getCommand in this stub, while the library's public accessor is
     * getStompCommand; findHeader below likewise stands in for the library's findStompHeader.
     */
    String getCommand() {
        return command;
    }

    String findHeader(String name) {
        return headers.get(name);
    }

    public String getPayload() {
        return payload;
    }

    /** Parses "COMMAND\nheader:value\n...\n\nbody" (the closing NUL already removed). */
    static StompMessage parse(String frame) {
        int bodyStart = frame.indexOf("\n\n");
        String head = bodyStart < 0 ? frame : frame.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : frame.substring(bodyStart + 2);
        String[] lines = head.split("\n");
        Map<String, String> headers = new java.util.HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        return new StompMessage(lines[0], headers, body);
    }
}
