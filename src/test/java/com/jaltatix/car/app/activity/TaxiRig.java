/*
 * Sets up, for each test, everything MapActivity talks to: a TaxiServer on a free port, a fresh
 * CarDB, a geocoder answer, a microphone and a speaker. The server's URL goes into the Api.SERVER
 * property, and bindService hands out this MainService. The microphone gives micFrames frames of
 * 320 bytes, and the speaker collects every written byte in played. waitFor polls conditions while
 * idling the main looper; account and start log in; fix, ordered and accepted build up a trip; and
 * hold and played measure audio in frames. unrig stops the service's UDP loop and timer, stops the
 * server, restores the crash handler and drops the CarDB singleton.
 */
package com.jaltatix.car.app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.jaltatix.car.R;
import com.jaltatix.car.api.AppActionTest;
import com.jaltatix.car.api.Api;
import com.jaltatix.car.api.AppAction;
import com.jaltatix.car.api.net.UdpEngine;
import com.jaltatix.car.app.service.MainService;
import com.jaltatix.car.audio.Voice;
import com.jaltatix.car.db.CarDB;
import com.jaltatix.car.entity.PositionBO;

import dispatch.TaxiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The taxi screens' surroundings: the taxi server stand-in on a free port, MainService as the
 * system binds it, the device's position, geocoder, microphone (micFrames 20 ms frames to give)
 * and speaker (played). Each test's service loop, timer, server and crash handler end with it.
 */
public abstract class TaxiRig {
    /**
     * PHONE is the passenger, and DRIVER is the number that server.accept assigns to orders.
     */
    static final String PHONE = "13812345678", DRIVER = "13900000001";
    /**
     * The first fix, and the position that every address() answer carries.
     */
    static final double LAT = 39.9087, LNG = 116.3975;
    TaxiServer server;
    Application app;
    MainService service;
    AppAction action;
    ActivityController<MapActivity> controller;
    MapActivity map;
    /**
     * Written by the test and read by the microphone thread, hence volatile; each frame read
     * counts it down by one.
     */
    volatile int micFrames;
    /**
     * Never reset within a test, so the counts passed to played are running totals.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Audio reaches the listener on the player's thread, while tests read the size from their own.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    /**
     * The default handler from before the test, restored in unrig.
     */
    private Thread.UncaughtExceptionHandler crashes;

    @Before
    public void rig() throws Exception {
        // Port 0 lets the system pick a free port; the drivers file lists the drivers the server
        // knows.
        server = new TaxiServer(0, Paths.get("stubs/taxi/drivers.txt"));
        // Set before AppAction or the service is made, so both reach this server.
        System.setProperty(Api.SERVER, server.url());
        app = RuntimeEnvironment.getApplication();
        crashes = Thread.getDefaultUncaughtExceptionHandler();
        // CarDB keeps a static instance; clearing it gives each test a database opened in its own
        // application.
        field(CarDB.class, "carDB").set(null, null);
        service = Robolectric.setupService(MainService.class);
        // Makes the activity's bindService connect to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        SDKInitializer.initialize(app);
        geocode(address("Beijing", "Tiananmen"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // With no frames left, a read gives nothing and sleeps 5 ms so the recording
                // thread does not spin.
                if (micFrames == 0) {
                    sleep(5);
                    return 0;
                }
                micFrames--;
                // Each frame is 320 bytes with the odd-indexed bytes set to a repeating ramp; the
                // even bytes keep whatever the buffer held.
                for (int i = 0; i < 320; i += 2) {
                    buffer[offset + i + 1] = (byte) (i % 40 * 2);
                }
                return 320;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        action = new AppAction(app);
        // Marks version 2 as ignored so the update offer stays away in tests that don't ask for
        // it.
        save("ignoreVersionCode", "2");
    }

    @After
    public void unrig() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The timer and the loop outlive the test unless they are stopped here.
        service.stopUdpHeartbeatTimer();
        field(service, "flagRecvingUdp").set(service, false);
        AsyncTask<?, ?, ?> loop = (AsyncTask<?, ?, ?>) field(service, "recvUdpTask").get(service);
        // The receive blocks, so each try closes the socket, read afresh from UdpEngine, and gives
        // the loop's task 100 ms. After 100 tries, about ten seconds, the test fails.
        for (int tries = 0; ; tries++) {
            assertTrue("the UDP loop goes on", tries < 100);
            DatagramSocket socket = (DatagramSocket) field(UdpEngine.class, "socket").get(null);
            if (socket != null) {
                socket.close();
            }
            try {
                loop.get(100, TimeUnit.MILLISECONDS);
                break;
            } catch (java.util.concurrent.TimeoutException e) {
                // still in its receive
            }
        }
        server.stop();
        // Restores the handler that the activity may have replaced during the test.
        Thread.setDefaultUncaughtExceptionHandler(crashes);
        field(CarDB.class, "carDB").set(null, null);
    }

    /**
     * A Class owner means a static field; otherwise the name is looked up on the owner's own class
     * only, not its superclasses. A missing name fails the test.
     */
    static Field field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Lets background threads and then the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms plus idling, about ten seconds; idling lets results posted
        // to the main thread reach the views.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the last round, so a condition met on the final idle still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The trailing spaces in the sub-locality, thoroughfare and sub-thoroughfare let the activity
     * join the parts straight into "Dongcheng Chang'an Avenue 1 Tiananmen".
     */
    static Address address(String city, String place) {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea(city);
        a.setLocality(city);
        a.setSubLocality("Dongcheng ");
        a.setThoroughfare("Chang'an Avenue ");
        a.setSubThoroughfare("1 ");
        a.setFeatureName(place);
        a.setAddressLine(0, place + ", " + city);
        a.setLatitude(LAT);
        a.setLongitude(LNG);
        return a;
    }

    /**
     * Replaces the geocoder's answers for every later lookup.
     */
    void geocode(Address... answers) {
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(answers));
    }

    void save(String key, String value) {
        // commit writes at once, so an activity started next reads the value; this is the same
        // file and mode the app's settings use.
        app.getSharedPreferences("JaltatixCarSettingFile", 0).edit().putString(key, value).commit();
    }

    String saved(String key) {
        // Gives null when the key is missing.
        return app.getSharedPreferences("JaltatixCarSettingFile", 0).getString(key, null);
    }

    /** Waits for the AppAction call started with the listener to answer. */
    static Object answer(AppActionTest.Job call) {
        AppActionTest.Result answer = new AppActionTest.Result();
        call.start(answer);
        waitFor(() -> answer.done);
        return answer.data;
    }

    /** Registers the passenger at the server and saves the account as the app keeps it. */
    void account() {
        answer(l -> action.sendSmsCode4Register(PHONE, l));
        // The code the server made for PHONE registers it with the password "secret".
        answer(l -> action.registerByPhone(PHONE, server.code(PHONE), "secret", l));
        // With these saved, a started activity logs in instead of showing the register popup.
        save("phoneNum", PHONE);
        save("password", "secret");
    }

    MapActivity start() {
        // Each call builds a new activity through create, start and resume and replaces map and
        // controller; the wait ends once the activity has bound MainService.
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        map = controller.get();
        waitFor(() -> map.boundService != null);
        return map;
    }

    BaiduMap baiduMap() {
        return get(map, "baiduMap");
    }

    /** The device's first fix at LAT, LNG; the map then shows the start and the cars near. */
    void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix is handled in the background; three overlays mean the start and the nearby cars
        // are drawn.
        waitFor(() -> baiduMap().getOverlays().size() == 3);
    }

    View screen() {
        return map.getWindow().getDecorView();
    }

    boolean shown(int id) {
        // Checks the view's own visibility only, not its parents'.
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the shown control that carries the text (or holds a label that does). */
    static void tap(View root, int textId) {
        // Takes the first view with the text and climbs to the nearest ancestor with a click
        // listener, so a label inside a clickable layout works.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(textId), View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Holds the view down while the microphone gives that many 20 ms frames, then lets it go. */
    void hold(int id, int frames) {
        View view = map.findViewById(id);
        micFrames = frames;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Each frame adds 10 to the recording's length, so 30 frames are done at 300.
        waitFor(() -> micFrames == 0 && map.voice.GetRecordLength() == frames * 10);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Whether a recording or a play holds the audio. */
    static boolean audioTaken() {
        return ((AtomicBoolean) get(Voice.class, "audioWorking")).get();
    }

    /** Waits until the speaker has played that many bytes in all and is free again. */
    void played(int bytes) {
        // Both checks are needed, because the byte count can reach the total before the play lets
        // go of the audio.
        waitFor(() -> played.size() == bytes && !audioTaken());
    }

    /** The end chosen as GetSuggestionResultActivity hands it back. */
    void end(String place) {
        // Catches the start-for-result, reuses the PositionBO it passed, and hands it back under
        // the new address with result code 1.
        map.findViewById(R.id.Button_end).performClick();
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        PositionBO end = (PositionBO) asked.getSerializableExtra("PositionBO");
        end.setAddr(place);
        shadowOf(map).receiveResult(asked, 1, new Intent().putExtra("PositionBO", end));
    }

    /** A text order from the first fix to West Station, waiting for a driver; its id. */
    String ordered() {
        end("West Station");
        map.findViewById(R.id.LinearLayout_sendOrder).performClick();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        // The id the server gave the order.
        return map.currentOrder.getOrder_id();
    }

    /** The order taken by DRIVER; its id. */
    String accepted() {
        String id = ordered();
        server.accept(id, DRIVER);
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
        return id;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown last, which is then closed. */
    static String alerted() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the app's own message view, not the platform alert's; dismissing the dialog makes
        // the next alert the latest.
        String message = text(dialog.getWindow().getDecorView(), R.id.TextView_message);
        dialog.dismiss();
        return message;
    }
}
