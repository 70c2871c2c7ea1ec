package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's method channel (not served here): a named channel on a messenger, which
 * carries calls from the Dart side to the handler and the app's calls to the Dart side.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invokeMethod(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(); this stub lacks it.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
