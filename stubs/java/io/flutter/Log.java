package io.flutter;

/**
 * Stand-in for the Flutter embedding's log (the Flutter host is not served here): hands each
 * message on to android.util.Log.
 */
public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
