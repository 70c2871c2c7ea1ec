/*
 * Wraps android.util.Log so every message is written under the single tag "Poc", with the caller's
 * tag and a colon prefixed to the message text, letting one filter catch all of this app's logs.
 */
package com.jaltatix.car;

public class Log {

    //这里设置TAG是为了通过一个字符串可以过滤所有log
    //方便在大量的log中查看自己需要的log
    private static String Tag = "Poc";

    public static void v(String tag, String message) {
        android.util.Log.v(Tag, tag + ":" + message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(Tag, tag + ":" + message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(Tag, tag + ":" + message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(Tag, tag + ":" + message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(Tag, tag + ":" + message);
    }
}
