/*
 * Runs MainActivity under Robolectric and plays the Dart side of its method channel. Each test
 * sends a method name and an argument through the engine's messenger. It then checks the reply's
 * result, the overlay views in the window manager, or the calls the app sends back. setUp starts a
 * fresh activity for every test. tearDown removes both overlays before destroying it, so a view
 * shown in one test is gone before the next. The audio tests use synthetic sine tones and count
 * zero crossings to confirm that the pitch survives the codec.
 */
package com.jaltatix.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MainActivity as the Flutter host starts it, the test playing the Dart side on its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every call is sent on this channel name, so MainActivity must listen on exactly this name.
     */
    static final String Channel = "com.jaltatix.car";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its engine and channel
        // exist before any test sends.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Kept in a field because the microphone test recreates the activity and must fetch the
        // new messenger.
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void tearDown() {
        // Sent before destroy, while the activity can still answer on the channel; both go even
        // when a test showed nothing.
        call("RemoveMicrophone", null);
        call("RemoveSpeakerView", null);
        controller.destroy();
    }

    private BinaryMessenger.Reply call(String method, Object arguments) {
        return dart.send(Channel, method, arguments);
    }

    /** The next call the app sent to the Dart side under that name, skipping others. */
    private MethodCall received(String method) throws InterruptedException {
        // Calls with other names are consumed and dropped, so a later received for one of them
        // will not find it. The loop ends once receive returns null.
        for (MethodCall call; (call = dart.receive(2000)) != null; ) {
            if (call.method.equals(method)) {
                return call;
            }
        }
        throw new AssertionError("no " + method + " reached the Dart side");
    }

    /**
     * Reads a private field by reflection. getDeclaredField searches only the owner's own class,
     * so a field inherited from a parent throws NoSuchFieldException; renaming the field breaks
     * the tests that use it.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Builds 16-bit little-endian mono PCM of a sine wave, assuming an 8000 Hz sample rate. For
     * example, tone(500, 8000, 8000) is one second: 16000 bytes peaking at 8000. The amplitude
     * must stay within 32767 or the short cast wraps.
     */
    static byte[] tone(int hz, int samples, int amplitude) {
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000)));
        }
        return buffer.array();
    }

    static int zeroCrossings(byte[] pcm, int fromSample) {
        // pcm.length / 2 drops an odd trailing byte.
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int count = 0;
        // A crossing is a sign change between neighbouring samples, with zero counting as
        // positive. Starting at fromSample + 1 compares pairs from fromSample on.
        for (int i = fromSample + 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startsOnTheStandInsWithApmAndAnsweringChannel() throws Exception {
        // apm is read by reflection, so this checks that the activity built it during startup.
        assertNotNull(field(activity, "apm"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // An unknown method must still be answered, flagged as not implemented.
        BinaryMessenger.Reply reply = call("NoSuchMethod", null);
        assertTrue(reply.answered);
        assertFalse(reply.implemented);
    }

    @Test
    public void audioApmProcessesPcmKeepingItsLength() {
        // 1600 samples is 3200 bytes, exactly ten 320-byte frames, of a quiet 300 Hz tone.
        byte[] pcm = tone(300, 1600, 1000);
        byte[] processed = (byte[]) call("audioApm", pcm).result;
        assertEquals(pcm.length, processed.length);
        // Equal length shows every byte came back; different bytes show that processing actually
        // ran.
        assertFalse(Arrays.equals(pcm, processed));
    }

    @Test
    public void encodeAndDecodeAudioKeepTheSizesAndThePitch() {
        // 8000 samples is 16000 bytes, or 50 frames of 320. That gives 500 code bytes, and
        // decoding gives 16000 bytes again.
        byte[] pcm = tone(500, 8000, 8000);
        byte[] code = (byte[]) call("encodeAudio", pcm).result;
        // Integer division drops a partial trailing frame, so the code length counts only whole
        // 320-byte frames at 10 bytes each.
        assertEquals(pcm.length / 320 * 10, code.length);
        byte[] decoded = (byte[]) call("decodeAudio", code).result;
        assertEquals(code.length / 10 * 320, decoded.length);
        // 500 Hz crosses zero 1000 times a second: the last half second keeps about 500
        int crossings = zeroCrossings(decoded, 4000);
        // The band of 450 to 550 allows ten percent either way around the expected 500, for codec
        // distortion.
        assertTrue("crossings " + crossings, crossings > 450 && crossings < 550);
    }

    @Test
    public void textToPcmSpeaksEnglishAndChinese() {
        byte[] english = (byte[]) call("textToPCM", "Group one, please speak.").result;
        byte[] chinese = (byte[]) call("textToPCM", "你好，欢迎使用").result;
        assertTrue(english.length > 8000);
        assertTrue(chinese.length > 8000);
        // An even length means whole 16-bit samples; this is checked only for the English text.
        assertEquals(0, english.length % 2);
        // Empty text gives a null result rather than empty PCM.
        assertNull(call("textToPCM", "").result);
    }

    /**
     * Down time and event time are both now; the tests vary only the action and the raw position.
     */
    private MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Looks in the application context's window manager, and keeps only TYPE_APPLICATION_OVERLAY
     * views, so the activity's own window is never counted.
     */
    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    @Test
    public void microphoneOverlayTalksMovesAndKeepsItsPlace() throws Exception {
        // Grants the overlay permission through the shadow;
        // withoutOverlayPermissionNoMicrophoneShows covers the refusal.
        ShadowSettings.setCanDrawOverlays(true);
        call("ShowMicrophone", null);
        List<View> views = overlays();
        assertEquals(1, views.size());
        View microphone = views.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) microphone.getLayoutParams();

        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertNotNull(received("StartPTT"));
        // The button starts at 0,0. This move by -40,+30 would leave x negative, and the next move
        // by -5060,-5130 pushes both coordinates far below zero.
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 130));
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, -5000));
        // The position is clamped at 0 on each axis, so the overshoot is lost rather than stored.
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -4950, -4900));
        // Moves apply as deltas from the previous event: +50,+100 from the clamped 0,0 gives
        // 50,100, not a position worked out from the first touch.
        assertEquals(50, params.x);
        assertEquals(100, params.y);
        // Lifting the finger must end the talk that the down event started.
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -4950, -4900));
        assertNotNull(received("EndPTT"));
        // a touch that the system cancels ends the talk too
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        assertNotNull(received("StartPTT"));
        microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0));
        assertNotNull(received("EndPTT"));

        call("RemoveMicrophone", null);
        assertTrue(overlays().isEmpty());
        call("ShowMicrophone", null);
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        // The button comes back at 50,100 after removal, so its last place outlives the view.
        assertEquals(50, again.x);
        assertEquals(100, again.y);

        // the button goes with its activity, and the next one shows its own
        controller.recreate();
        // recreate builds a new activity with its own engine, so both the activity and the
        // messenger are fetched again.
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        call("ShowMicrophone", null);
        overlays().get(0).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // StartPTT reaching the new messenger shows that the button now talks to the new activity.
        assertNotNull(received("StartPTT"));
    }

    @Test
    public void withoutOverlayPermissionNoMicrophoneShows() {
        ShadowSettings.setCanDrawOverlays(false);
        call("ShowMicrophone", null);
        // Without the permission, ShowMicrophone adds nothing and leaves no overlay behind.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void speakerViewShowsChangesAndGoes() {
        ShadowSettings.setCanDrawOverlays(true);
        call("ShowSpeakerView", "Driver 1");
        assertEquals(1, overlays().size());
        // note is looked up once and then read again after the second show, so the text is changed
        // in the same view, not in a replacement.
        TextView note = overlays().get(0).findViewById(R.id.textNote);
        assertEquals("Driver 1", note.getText().toString());
        call("ShowSpeakerView", "Driver 2");
        assertEquals(1, overlays().size());
        assertEquals("Driver 2", note.getText().toString());
        // A null argument hides the view, just as RemoveSpeakerView does below.
        call("ShowSpeakerView", null);
        assertTrue(overlays().isEmpty());
        call("ShowSpeakerView", "Driver 3");
        call("RemoveSpeakerView", null);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void playBeepAudioPlaysTheNamedSoundAndExitEndsTheProcess() throws Exception {
        call("PlayBeepAudio", new ArrayList<>(Arrays.asList("ptt_request", "raw")));
        // soundPlayer and soundPool are read by reflection, so both field names must stay.
        SoundPool pool = (SoundPool) field(field(activity, "soundPlayer"), "soundPool");
        // SoundPlayer plays a sound only when its load completes, so the test reports the load
        // before checking. The second call finds the cached id and plays at once, which gives two
        // playbacks.
        shadowOf(pool).notifyResourceLoaded(R.raw.ptt_request, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ptt_request));
        call("PlayBeepAudio", new ArrayList<>(Arrays.asList("ptt_request", "raw")));
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.ptt_request).size());

        call("Exit", null);
        // ShadowProcess records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
