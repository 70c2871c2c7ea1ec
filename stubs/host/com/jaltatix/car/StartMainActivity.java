package com.jaltatix.car;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Flutter host and the app's Dart side (neither is in this repository): starts
 * MainActivity on Robolectric, sends it a few method calls on its channel as the Dart side would,
 * and prints what comes back: speech, codec, overlays, then the push-to-talk engine on the poc
 * stand-in (a login, a group entered, a short talk and its relay coming back). Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    private BinaryMessenger dart;

    private static String shown(Object value) {
        return value instanceof byte[] ? ((byte[]) value).length + " bytes" : value instanceof long[] ? Arrays.toString((long[]) value)
                : value instanceof List ? ((List<?>) value).stream().map(StartMainActivity::shown).toList().toString() : String.valueOf(value);
    }

    private Object call(String method, Object arguments) {
        BinaryMessenger.Reply reply = dart.send("com.jaltatix.car", method, arguments);
        System.out.println("Dart -> " + method + "(" + shown(arguments) + ") = "
                + (!reply.answered ? "(no answer)" : !reply.implemented ? "notImplemented" : shown(reply.result)));
        return reply.result;
    }

    /** Prints the app's calls to the Dart side (posted to the main looper) until none come for half a second. */
    private void printCallsToDart() throws InterruptedException {
        int blocks = 0;
        for (long quiet = System.currentTimeMillis() + 500; System.currentTimeMillis() < quiet; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            MethodCall call = dart.receive(10);
            if (call == null) {
                continue;
            }
            quiet = System.currentTimeMillis() + 500;
            if (call.method.equals("PlayData")) {
                blocks++; // one line for the relay's blocks
                continue;
            }
            if (blocks > 0) {
                System.out.println("Dart <- PlayData(320) x " + blocks);
                blocks = 0;
            }
            System.out.println("Dart <- " + call.method + "(" + shown(call.arguments) + ")");
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("MainActivity started on the stand-ins");

        byte[] speech = (byte[]) call("textToPCM", "Hello, this is car one.");
        call("textToPCM", "你好");
        byte[] code = (byte[]) call("encodeAudio", speech);
        call("decodeAudio", code);
        call("audioApm", new byte[3200]);

        ShadowSettings.setCanDrawOverlays(true);
        call("ShowSpeakerView", "Car one speaking");
        call("ShowMicrophone", null);
        call("RemoveSpeakerView", null);
        call("SomethingElse", null);
        printCallsToDart();

        call("startPOCThread", null);
        call("SetParam", new ArrayList<>(Arrays.asList("localhost:5000", "car1", "1234")));
        call("Login", null);
        call("EnterGroup", 2001);
        call("StartPTT", null);
        call("RecordData", new ArrayList<>(Arrays.asList(speech, speech.length)));
        call("EndPTT", null);
        printCallsToDart();
    }
}
