package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Flutter's messenger (not served here). The app's Dart side is not in this
 * repository, so a caller plays it: {@link #send} delivers a method call to the handler that the
 * app set on a channel and returns the handler's answer, and {@link #receive} takes the next
 * method call that the app invoked towards the Dart side.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final BlockingQueue<MethodCall> toDart = new LinkedBlockingQueue<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeMethod(String channel, MethodCall call) {
        toDart.add(call);
    }

    /**
     * Calls the method as the Dart side would. Throws IllegalStateException when no handler is
     * set on the channel.
     */
    public Reply send(String channel, String method, Object arguments) {
        // Unlike Flutter's send, which takes a ByteBuffer and replies through a callback, this
        // answers at once with a Reply.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * The next method call that the app sent to the Dart side, or null when none came in time.
     */
    public MethodCall receive(long timeoutMillis) throws InterruptedException {
        return toDart.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** What the app's handler answered to one call. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean implemented = true;
        public Object result;

        @Override
        public void success(Object result) {
            this.answered = true;
            this.result = result;
        }

        @Override
        public void notImplemented() {
            this.answered = true;
            this.implemented = false;
        }
    }
}
