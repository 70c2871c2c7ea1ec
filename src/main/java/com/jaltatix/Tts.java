/*
 * Converts text to PCM audio bytes through the native tts library, loaded once with the class.
 * textToPCM sends the static voice settings, rewrites a few text patterns, lets EncodeTTS fill a
 * per-instance buffer and returns a copy of the filled part.
 */
package com.jaltatix;

import android.text.TextUtils;
import android.util.Log;

public class Tts {
    static {
        System.loadLibrary("tts");
    }

    private static final int TTS_MAX = 960000;

    /**
     * Shared by every textToPCM call on this instance, which is why results are copied out into a
     * new array.
     */
    private byte[] data = new byte[TTS_MAX];

    private static final int TTS_VOLUME_MAX = 0x7FFF;//音量放大系数[-0x8000 0x7FFF]
    private static final int TTS_VOLUME_NORMAL = 0;
    private static final int TTS_VOLUME_MIN = -0x8000;

    private static final int TTS_SPEED_MAX = 0x7FFF;//语速[-0x8000 0x7FFF]
    private static final int TTS_SPEED_NORMAL = 0;
    private static final int TTS_SPEED_MIN = -0x8000;

    private static final int TTS_PITCH_MAX = 0x7FFF;//音调[-0x8000 0x7FFF]
    private static final int TTS_PITCH_NORMAL = 0;
    private static final int TTS_PITCH_MIN = -0x8000;

    private static final int TTS_SPEAK_STYLE_CLEAR = -1;
    private static final int TTS_SPEAK_STYLE_NORMAL = 0;
    private static final int TTS_SPEAK_STYLE_PLAIN = 1;
    private static final int TTS_SPEAK_STYLE_VIVID = 2;

    private static final String TAG = Tts.class.getSimpleName();

    private static int TTS_VOLUME = TTS_VOLUME_NORMAL;
    private static int TTS_SPEED = 13106;
    private static int TTS_PITCH = TTS_PITCH_NORMAL;
    private static int TTS_SPEAK_STYLE = TTS_SPEAK_STYLE_NORMAL;

    public native void SetAttributes(int volume, int speed, int pitch, int style);

    public native int EncodeTTS(String text, int len, byte[] buffer);

    public byte[] textToPCM(final String text) {
        byte[] pcm = null;
        if (TextUtils.isEmpty(text)) {
            return pcm;
        }
        // Settings are resent before every encode, so the native side always uses the current
        // static values.
        SetAttributes(TTS_VOLUME, TTS_SPEED, TTS_PITCH, TTS_SPEAK_STYLE);
        String t = text.replace("...", "");
        // Replacements are case-sensitive and run in order, so "WiFi" passes through unchanged.
        t = t.replace("WIFI", "why fi");
        t = t.replace("WI-FI", "why fi");
        t = t.replace("WI FI", "why fi");
        int count = EncodeTTS(t, t.length(), data);
        Log.e(TAG, "textToPCM：" + t);
        Log.e(TAG, "textToPCM:count:" + count);
        // A count of zero or less leaves pcm null, the same result as empty input.
        if (count > 0) {
            pcm = new byte[count];
            System.arraycopy(data, 0, pcm, 0, count);
        }
        return pcm;
    }
}
