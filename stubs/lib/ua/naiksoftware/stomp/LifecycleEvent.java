/*
 * Stand-in for the STOMP client library's LifecycleEvent: the connection opened, failed or closed.
 */
package ua.naiksoftware.stomp;

public class LifecycleEvent {
    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type) {
        this(type, null);
    }

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }

    public enum Type {
        OPENED, CLOSED, ERROR
    }
}
