/*
 * Drives MapActivity through whole user flows under Robolectric: registration, login with an open
 * order, the map's start lookup, text and voice orders, driver talk, rating, the info, history and
 * complaint popups, version updates, the GPS prompt, crash reports and exit. Each test builds its
 * state through TaxiRig helpers (account, start, fix, ordered, accepted). It then plays the other
 * side by calling TaxiServer (accept, move, finish, speak) and waits with waitFor until the
 * screen, the saved preferences, CarDB or the server show the result. Order matters: fix needs a
 * started activity, and ordered and accepted need the first fix to have set the start.
 */
package com.jaltatix.car.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.jaltatix.car.R;
import com.jaltatix.car.audio.Voice;
import com.jaltatix.car.db.CarDB;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.ServerVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MapActivity's jobs as the system starts it, against the taxi server stand-in; the test sets the
 * device's position and geocoder answers and plays the drivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends TaxiRig {
    /**
     * With no saved account the register popup is up at once. The number is checked first for
     * being empty and then for its form, before any code is asked for, and a wrong code keeps the
     * popup open.
     */
    @Test
    public void registerChecksTheNumberAndTheCodeThenSavesTheAccountAndLogsIn() {
        start();
        PopupWindow popup = get(map, "registerPopup");
        assertTrue(popup.isShowing());
        View form = popup.getContentView();
        form.findViewById(R.id.btn_send_code).performClick();
        assertEquals(map.getString(R.string.errorPhoneNumEmpty), alerted());
        ((EditText) form.findViewById(R.id.edit_phonenum)).setText("1381234");
        form.findViewById(R.id.btn_send_code).performClick();
        assertEquals(map.getString(R.string.errorPhoneNum), alerted());
        ((EditText) form.findViewById(R.id.edit_phonenum)).setText(PHONE);
        form.findViewById(R.id.btn_send_code).performClick();
        // The code is sent in the background, so the test polls the server until it holds one for
        // the number.
        waitFor(() -> server.code(PHONE) != null);
        String code = server.code(PHONE);
        ((EditText) form.findViewById(R.id.edit_code)).setText(code.equals("0000") ? "1111" : "0000");
        form.findViewById(R.id.btn_register).performClick();
        // The register button is enabled again once the server has answered, which is when the
        // wrong-code alert is up.
        waitFor(() -> form.findViewById(R.id.btn_register).isEnabled());
        assertEquals(map.getString(R.string.eventWrongCode), alerted());
        ((EditText) form.findViewById(R.id.edit_code)).setText(code);
        form.findViewById(R.id.btn_register).performClick();
        waitFor(() -> shown(R.id.Button_head));
        assertEquals(map.getString(R.string.welcome), alerted());
        assertFalse(popup.isShowing());
        assertEquals(PHONE, saved("phoneNum"));
        // The saved password is not the typed code but six capital letters the activity makes.
        assertTrue(saved("password").matches("[A-Z]{6}"));
        assertFalse(shown(R.id.TextView_register));
    }

    /**
     * An order made straight through AppAction before the activity starts is found again when the
     * saved account logs in, and the server's later accept still reaches the screen.
     */
    @Test
    public void aSavedAccountLogsInAndTheOpenOrderComesBackWithItsHeartbeat() {
        account();
        // Creates a waiting order at the server under the saved account, outside the activity.
        OrderBO order = (OrderBO) answer(l -> action.rentCarRequest(PHONE, "secret", LAT, LNG, "North Gate", "West Station", 0, 0, 0, l));
        start();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        // "2" is the number of drivers the server reports for the order.
        assertEquals("2", text(screen(), R.id.TextView_driverCount));
        server.accept(order.getOrder_id(), DRIVER);
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
        assertEquals("Wang Lei", text(screen(), R.id.TextView_driverName));
    }

    @Test
    public void theFirstFixCentresTheMapShowsTheStartAndTheCarsAndMovingTheMapFindsTheNewStart() {
        account();
        start();
        fix();
        // The first fix moves the map centre onto it, to within 1e-9 degrees.
        assertEquals(LAT, baiduMap().getMapStatus().target.latitude, 1e-9);
        waitFor(() -> text(screen(), R.id.Button_start).startsWith("Dongcheng"));
        // The start label joins the geocoded sub-locality, thoroughfare, sub-thoroughfare and
        // feature name; address() gives the first three with trailing spaces, which yields this
        // text.
        assertEquals("Dongcheng Chang'an Avenue 1 Tiananmen", text(screen(), R.id.Button_start));
        // From now on the geocoder answers Wangfujing for any position, so only the label's end
        // changes once the map settles on the new centre.
        geocode(address("Beijing", "Wangfujing"));
        baiduMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.91, 116.41)).build()));
        waitFor(() -> text(screen(), R.id.Button_start).endsWith("Wangfujing"));
        // A start geocoded into another city than the first fix's is refused with a toast rather
        // than taken.
        geocode(address("Tianjin", "Harbour"));
        baiduMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.1, 117.2)).build()));
        waitFor(() -> map.getString(R.string.onlyLocalDeparture).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTextOrderWaitsForADriverIsKeptAndShowsTheDriverTheCarAndItsMarkerUntilTheTripEnds() {
        account();
        start();
        fix();
        map.findViewById(R.id.LinearLayout_sendOrder).performClick();
        // Sending with no end chosen raises an alert instead of an order.
        assertEquals(map.getString(R.string.errorEndPosEmpty), alerted());
        String id = ordered();
        assertEquals("2", text(screen(), R.id.TextView_driverCount));
        // The order is kept locally at once, and the newest is last in loadOrders.
        List<OrderBO> kept = CarDB.getInstance(app).loadOrders();
        assertEquals("West Station", kept.get(kept.size() - 1).getEnd());
        server.accept(id, DRIVER);
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
        assertEquals("Wang Lei", text(screen(), R.id.TextView_driverName));
        assertEquals("4.8", text(screen(), R.id.TextView_driverStar));
        assertEquals("Car : white Volkswagen Santana", text(screen(), R.id.TextView_carDesc));
        assertEquals("Plate : 京A·T1001", text(screen(), R.id.TextView_carNum));
        // The fix left three overlays. With a driver on the trip the map holds two, one of them
        // the driver's marker.
        assertEquals(2, baiduMap().getOverlays().size());
        Marker driver = get(map, "driverMarker");
        assertEquals(116.399, driver.getPosition().longitude, 1e-9);
        // The driver's new position moves the same marker object, which the test polls.
        server.move(DRIVER, 39.905, 116.395);
        waitFor(() -> driver.getPosition().longitude == 116.395);
        server.finish(id);
        waitFor(() -> shown(R.id.LinearLayout_orderComplete));
        assertEquals("Wang Lei", text(screen(), R.id.TextView_driverName2));
        // Once the trip ends, only one overlay is left.
        assertEquals(1, baiduMap().getOverlays().size());
        // The same kept order, at the same index, now holds the finished state.
        assertEquals(OrderBO.STATUS_FINISHED, CarDB.getInstance(app).loadOrders().get(kept.size() - 1).getStatus());
    }

    @Test
    public void theRatingSetsStarsAndTextThenSendsTheStarsAndResets() {
        account();
        start();
        fix();
        server.finish(accepted());
        waitFor(() -> shown(R.id.LinearLayout_orderComplete));
        // Clicking the third star lights the stars up to it, leaves the ones after it gray, and
        // sets the matching description.
        map.findViewById(R.id.View_starThree).performClick();
        assertEquals("Average", text(screen(), R.id.TextView_starDesc));
        assertEquals(R.drawable.star_yellow, shadowOf(map.findViewById(R.id.View_starThree).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.star_gray, shadowOf(map.findViewById(R.id.View_starFour).getBackground()).getCreatedFromResId());
        tap(screen(), R.string.completeOrder);
        // The server's star for the driver moves from 4.8 to "3.9" only once the rating is sent.
        waitFor(() -> server.star(DRIVER).equals("3.9"));
        assertTrue(shown(R.id.LinearLayout_order));
        assertFalse(shown(R.id.TextView_starDesc));
        // The screen goes back to ordering and currentOrder loses its id, so a new order can
        // start.
        assertNull(map.currentOrder.getOrder_id());
        // A second order shows the driver's marker again, bringing the count back to two overlays.
        accepted();
        assertEquals(2, baiduMap().getOverlays().size());
    }

    @Test
    public void cancelAndFinishGoThroughTheirDialogsAndCallAndSmsReachTheDriver() {
        account();
        start();
        fix();
        ordered();
        map.findViewById(R.id.LinearLayout_cancelOrder).performClick();
        // Cancelling only happens after the confirmation dialog's positive button.
        confirm();
        waitFor(() -> shown(R.id.LinearLayout_order));
        // After cancelling, a fresh login returns no open order.
        assertNull(answer(l -> action.loginByApp(PHONE, "secret", l)));
        accepted();
        tap(screen(), R.string.callDriver);
        // Calling only opens the dialer on the driver's number; nothing is dialled.
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + DRIVER, call.getDataString());
        tap(screen(), R.string.smsDriver);
        assertEquals("smsto:" + DRIVER, shadowOf(map).getNextStartedActivity().getDataString());
        // Finishing from the driver screen also confirms first and leaves one overlay, as a
        // finished trip does.
        map.findViewById(R.id.Button_orderFinsh).performClick();
        confirm();
        waitFor(() -> shown(R.id.LinearLayout_order));
        assertNull(answer(l -> action.loginByApp(PHONE, "secret", l)));
        assertEquals(1, baiduMap().getOverlays().size());
        accepted();
        assertEquals(2, baiduMap().getOverlays().size());
    }

    @Test
    public void voiceModeIsRememberedAndItsRecordingIsPlayedAndOrdersByVoice() {
        account();
        start();
        map.findViewById(R.id.Button_shift).performClick();
        assertTrue(shown(R.id.LinearLayout_voice));
        // The shift button stores mode "1", and a newly started activity opens in voice mode
        // again.
        assertEquals("1", saved("mode"));
        start();
        fix();
        assertTrue(shown(R.id.LinearLayout_voice));
        // The keyboard-mode control goes back to text ordering and stores "0".
        tap(screen(), R.string.keyboardMode);
        assertTrue(shown(R.id.LinearLayout_order));
        assertEquals("0", saved("mode"));
        map.findViewById(R.id.Button_shift).performClick();
        // Ten frames make a recording that the activity calls too short when it is sent.
        hold(R.id.Button_speak, 10);
        map.findViewById(R.id.LinearLayout_sendVoice).performClick();
        assertEquals(map.getString(R.string.voiceTooShort), alerted());
        sleep(1000);
        hold(R.id.Button_speak, 30);
        // A recording is played back once it ends. 30 frames of 320 bytes are 9600 bytes, and the
        // play button adds the same again, for 19200 in all.
        played(30 * 320);
        tap(screen(), R.string.playVoice);
        played(2 * 30 * 320);
        map.findViewById(R.id.LinearLayout_sendVoice).performClick();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        // The server receives exactly the recorded bytes under the new order's id.
        assertArrayEquals(map.voice.GetRecordData(), server.heard(map.currentOrder.getOrder_id()).get(0));
        List<OrderBO> kept = CarDB.getInstance(app).loadOrders();
        assertEquals(OrderBO.TYPE_VOICE, kept.get(kept.size() - 1).getType());
    }

    @Test
    public void holdingToTalkSendsTheRecordingToTheDriverWhoseVoiceIsFetchedAndPlayed() {
        account();
        start();
        fix();
        String id = accepted();
        // Again, ten frames are too short to send.
        hold(R.id.LinearLayout_speak, 10);
        assertEquals(map.getString(R.string.voiceTooShort), alerted());
        sleep(1000);
        hold(R.id.LinearLayout_speak, 30);
        List<byte[]> heard = new ArrayList<>();
        // Each round adds whatever the server has heard so far. addAll turns true as soon as
        // something arrives, and the empty check keeps the wait done after that.
        waitFor(() -> heard.addAll(server.heard(id)) || !heard.isEmpty());
        // 30 frames become a recording of 300 bytes, 10 per frame.
        assertEquals(300, heard.get(0).length);
        // The passenger's own talk is not played back.
        assertEquals(0, played.size());
        // the second voice comes while the first still plays, and follows it
        server.speak(id, new byte[10000]);
        server.speak(id, new byte[200]);
        // At 10 recorded bytes a frame, 10000 and 200 bytes are 1000 and 20 frames, played at 320
        // bytes each: 326400 bytes.
        played((1000 + 20) * 320);
        // a voice that comes during a talk waits for it and leaves the talk as spoken
        sleep(1000);
        View talk = map.findViewById(R.id.LinearLayout_speak);
        // Only the press is sent, so the talk stays open while the driver's next voice arrives.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Waits until the recording holds the audio before the driver speaks.
        waitFor(TaxiRig::audioTaken);
        ShadowSoundPool beeper = shadowOf((SoundPool) get(Voice.class, "soundPool"));
        int beeps = beeper.getResourcePlaybacks(R.raw.spk).size();
        server.speak(id, new byte[200]);
        // A voice that arrives during a talk only plays the spk beep through Voice's sound pool;
        // nothing is played from it yet.
        waitFor(() -> beeper.getResourcePlaybacks(R.raw.spk).size() > beeps);
        // Only now does the microphone give frames, 30 of them, for 300 bytes.
        micFrames = 30;
        waitFor(() -> micFrames == 0 && map.voice.GetRecordLength() == 300);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        heard.clear();
        waitFor(() -> heard.addAll(server.heard(id)) || !heard.isEmpty());
        assertEquals(300, heard.get(0).length);
        // After release, the waiting 200-byte voice plays, adding 20 frames to the running total.
        played((1000 + 20 + 20) * 320);
    }

    /** The info popup opened from the head button, once the saved account has logged in. */
    private View info() {
        account();
        start();
        waitFor(() -> shown(R.id.Button_head));
        map.findViewById(R.id.Button_head).performClick();
        return ((PopupWindow) get(map, "infoPopup")).getContentView();
    }

    @Test
    public void infoShowsThePhoneNumberUntilItIsClosed() {
        View info = info();
        assertEquals(PHONE, text(info, R.id.TextView_currentPhoneNumber));
        // The gray layer behind the popup shows with it and hides when it closes.
        assertTrue(shown(R.id.View_gray_layout));
        tap(info, R.string.close);
        assertFalse(((PopupWindow) get(map, "infoPopup")).isShowing());
        assertFalse(shown(R.id.View_gray_layout));
    }

    @Test
    public void historyListsTheOrdersNewestFirstPlaysAVoiceOrderAndIsCleaned() {
        OrderBO text = new OrderBO(), voice = new OrderBO();
        text.setStart("North Gate");
        text.setEnd("West Station");
        voice.setType(OrderBO.TYPE_VOICE);
        voice.setData(new byte[200]);
        voice.setDataLength(200);
        View info = info();
        // The orders are added after login, so the popup lists them when it opens.
        CarDB.getInstance(app).addOrder(text);
        CarDB.getInstance(app).addOrder(voice);
        tap(info, R.string.history);
        View history = ((PopupWindow) get(map, "historyPopup")).getContentView();
        ListView list = history.findViewById(R.id.ListView_historyOrderList);
        // The newest order, the voice one, is row 0 and shows the voice area; the text order is
        // row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("West Station", text(list.getAdapter().getView(1, null, list), R.id.TextView_end));
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.LinearLayout_order_voice).getVisibility());
        // Clicking the voice row plays its 200 bytes as 20 frames, which is 6400 bytes.
        list.performItemClick(newest, 0, 0);
        played(20 * 320);
        tap(history, R.string.cleanHistory);
        // Cleaning empties both the list and CarDB.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(CarDB.getInstance(app).loadOrders().isEmpty());
    }

    @Test
    public void aComplaintNeeds20CharactersAndASecondOneWithin3SecondsIsRefused() {
        tap(info(), R.string.complaint);
        PopupWindow popup = get(map, "complaintPopup");
        EditText content = popup.getContentView().findViewById(R.id.EditText_complaint);
        // Nine characters are refused before anything is sent.
        content.setText("Too slow.");
        tap(popup.getContentView(), R.string.submit);
        assertEquals(map.getString(R.string.moreThan20Words), alerted());
        String complaint = "The driver took a much longer way than needed.";
        content.setText(complaint);
        tap(popup.getContentView(), R.string.submit);
        waitFor(() -> !popup.isShowing());
        assertEquals(map.getString(R.string.submitSuccess), alerted());
        // The server records the complaint with the account's number in front.
        assertEquals(Arrays.asList(PHONE + ": " + complaint), server.suggestions());
        // Sending again at once is refused with the once-per-period message and nothing is sent.
        content.setText(complaint);
        tap(popup.getContentView(), R.string.submit);
        assertEquals(map.getString(R.string.fiveMinutesOnce), alerted());
    }

    @Test
    public void aNewerVersionIsOfferedIgnoringItIsRememberedAndItsDownloadIsSavedAndInstalled() throws Exception {
        // TaxiRig saves "2" as the ignored version; clearing it lets the offer appear.
        save("ignoreVersionCode", null);
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("A new version is ready.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // The neutral button ignores the offered version and remembers its code.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("2", saved("ignoreVersionCode"));
        start();
        // The next start still fetches version 2 but shows no new dialog, so the count stays at
        // one.
        waitFor(() -> ((ServerVersion) get(map, "serverVersion")).getVersion() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // updateVersion offers the update even though version 2 is ignored.
        map.updateVersion(null);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // Confirming downloads the package into a file and starts the installer on it.
        confirm();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent install = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new String(Files.readAllBytes(Paths.get(install.getData().getPath()))).startsWith("Jaltatix Car 2 update"));
        // With the installed version raised to 2, a check finds nothing newer and only shows a
        // toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        map.updateVersion(null);
        waitFor(() -> map.getString(R.string.isNew).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gpsOffIsPromptedAnUncaughtExceptionIsReportedAndBackTwiceExits() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        // The GPS prompt comes when the window gains focus, not during setup.
        controller.windowFocusChanged(true);
        assertEquals(map.getString(R.string.opengps), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        confirm();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
        // An exception that nothing catches on another thread reaches the default handler now in
        // place, which sends a report to the server.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("no order");
        });
        crash.start();
        crash.join();
        waitFor(() -> !server.reports().isEmpty());
        assertTrue(server.reports().get(0).contains("IllegalStateException: no order"));
        // The first back press only shows a toast and keeps the activity open.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(() -> map.getString(R.string.pressAgain).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map.isFinishing());
        // The second back press finishes the activity and calls System.exit. This manager allows
        // every permission, including its own removal later, but turns the exit into a
        // SecurityException so the JVM running the tests goes on.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            map.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            fail("no exit");
        } catch (SecurityException e) {
            // The activity was already finishing before exit was called.
            assertTrue(map.isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Presses the button of the dialog shown last. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so work the click posted runs before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the positive button of the dialog shown last.
     */
    private static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
