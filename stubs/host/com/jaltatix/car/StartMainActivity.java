package com.jaltatix.car;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the Flutter host and the app's Dart side (neither is in this repository): starts
 * MainActivity on Robolectric, sends it a few method calls on its channel as the Dart side would,
 * and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    private BinaryMessenger dart;

    private Object call(String method, Object arguments) {
        BinaryMessenger.Reply reply = dart.send("com.jaltatix.car", method, arguments);
        String shown = !reply.answered ? "(no answer)" : !reply.implemented ? "notImplemented"
                : reply.result instanceof byte[] ? ((byte[]) reply.result).length + " bytes" : String.valueOf(reply.result);
        System.out.println("Dart -> " + method + "(" + (arguments instanceof byte[] ? ((byte[]) arguments).length + " bytes" : arguments) + ") = " + shown);
        return reply.result;
    }

    private void printCallsToDart() throws InterruptedException {
        for (MethodCall call; (call = dart.receive(500)) != null; ) {
            System.out.println("Dart <- " + call.method + "(" + call.arguments + ")");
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
    }
}
