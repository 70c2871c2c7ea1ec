/*
 * Drives the app's method channel as if the test were the Dart side, and checks PocEngine's
 * answers for login, groups, talk, relayed audio and settings. call() sends a method through the
 * Flutter engine's BinaryMessenger and returns the reply's result. next() and received() pick up
 * the calls the app makes back toward Dart, idling the main looper so that posted calls go out.
 * Each test starts with the POC thread running and a talk time limit of 0, and ends by logging out
 * before the activity is destroyed.
 */
package com.jaltatix.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.jaltatix.PocEngine;
import com.jaltatix.car.model.Group;
import com.jaltatix.car.model.Groups;
import com.jaltatix.car.model.Member;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * PocEngine's jobs through MainActivity's channel on the poc stand-in and stubs/poc-server.txt,
 * the test playing the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
public class PocEngineTest {
    /**
     * Kept so that tearDown can destroy the same activity that setUp built.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The messenger of the activity's Flutter engine, used both to send calls in and to receive
     * the calls the app sends out.
     */
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The POC thread is started before any other channel call is made.
        call("startPOCThread", null);
        // Every test starts from a limit of 0; the time-limit test sets its own value and then
        // resets it.
        call("SetPttTimeLimit", 0);
    }

    @After
    public void tearDown() throws Exception {
        // ends a talk or a relay still running, so that nothing plays on into the next test
        call("Logout", null);
        // Waiting here lets the logout finish before the activity goes; if ShowLogoutView never
        // comes, next() fails the test after its 5-second deadline.
        received("ShowLogoutView");
        controller.destroy();
    }

    private Object call(String method, Object arguments) {
        return dart.send(MainActivityTest.Channel, method, arguments).result;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The next call to the Dart side, the main looper idled meanwhile as the app posts them to it. */
    private MethodCall next() throws InterruptedException {
        // The 5-second deadline covers one awaited call; each round first runs what is posted to
        // the main looper, then polls the messenger briefly.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            MethodCall call = dart.receive(10);
            if (call != null) {
                return call;
            }
        }
        throw new AssertionError("nothing reached the Dart side");
    }

    private MethodCall received(String method) throws InterruptedException {
        MethodCall call;
        // The empty body throws away every call until the wanted one, so a later received() cannot
        // see anything skipped here; for example, received("UpdateGroup") passes over a
        // HandleEnterGroup sent before it.
        while (!(call = next()).method.equals(method)) {
        }
        return call;
    }

    private Groups groups() throws InterruptedException {
        // UpdateGroup carries the group list as a JSON string, which fastjson maps onto Groups.
        return JSON.parseObject((String) received("UpdateGroup").arguments, Groups.class);
    }

    private static Group group(Groups groups, long id) {
        // Returns null when no group has the id, so callers that read a field assume the group
        // exists.
        return groups.groups.stream().filter(group -> group.id == id).findFirst().orElse(null);
    }

    private void login(String account) throws InterruptedException {
        call("SetParam", list("poc.test:5000", account, "1234"));
        call("Login", null);
        // Login is done only once the first group list has arrived.
        received("UpdateGroup");
    }

    private void enter(int groupId) throws InterruptedException {
        call("EnterGroup", groupId);
        received("UpdateGroup");
    }

    @Test
    public void loginWithTheRightPasswordShowsTheAccountAndItsGroups() throws Exception {
        call("SetParam", list("poc.test:5000", "car1", "1234"));
        call("Login", null);
        received("ShowLoginingView");
        // ShowUserListView gives the user id, the account and the display name.
        assertEquals(list(1001L, "car1", "Car 1"), received("ShowUserListView").arguments);
        Groups groups = groups();
        assertEquals(list(2001L, 2002L), groups.groups.stream().map(group -> group.id).collect(Collectors.toList()));
        // Takes the fourth member of the first group, which is the dispatcher.
        Member dispatcher = groups.groups.get(0).members.get(3);
        assertEquals("调度台", dispatcher.name);
        assertEquals(1, dispatcher.status);
        assertEquals(3, dispatcher.privilege);
    }

    @Test
    public void wrongPasswordOrUnknownAccountGiveTheReasonAndTheLoginView() throws Exception {
        call("SetParamEncode", list("poc.test:5000", "car1", "4321"));
        call("Login", null);
        assertEquals("wrong password", ((List<?>) received("SetInfo").arguments).get(0));
        assertEquals(list("poc.test", 5000), received("ShowLoginView").arguments);
        call("SetParamEncode", list("poc.test:5000", "car9", "1234"));
        // SetUrl given after SetParamEncode replaces the host and port: "other.test:6000" comes
        // back in ShowLoginView as "other.test" and the integer 6000.
        call("SetUrl", "other.test:6000");
        call("Login", null);
        assertEquals("unknown account", ((List<?>) received("SetInfo").arguments).get(0));
        assertEquals(list("other.test", 6000), received("ShowLoginView").arguments);
    }

    @Test
    public void cancelLoginAndLogoutEndTheSession() throws Exception {
        login("car3");
        // The interval depends on the account (60 for car3, 30 for car2) and reads 0 once the
        // session has ended.
        assertEquals(60, call("GetGpsInterval", null));
        call("CancelLogin", null);
        assertEquals(list("poc.test", 5000), received("ShowLoginView").arguments);
        assertEquals(0, call("GetGpsInterval", null));
        login("car2");
        assertEquals(30, call("GetGpsInterval", null));
        call("Logout", null);
        received("ShowLogoutView");
        assertEquals(0, call("GetGpsInterval", null));
    }

    @Test
    public void enterAndLeaveGroupsOfTheAccountOnly() throws Exception {
        login("car1");
        call("EnterGroup", 2002);
        // HandleEnterGroup gives the group id and a code: 0 for 2002, one of car1's groups, and 1
        // for 2003, which is not one of them.
        assertEquals(list(2002L, 0), received("HandleEnterGroup").arguments);
        assertEquals(2002, groups().activeGroupId);
        call("EnterGroup", 2003);
        assertEquals(list(2003L, 1), received("HandleEnterGroup").arguments);
        call("LeaveGroup", null);
        // Leaving reports 2002, so the failed entry into 2003 left 2002 active; a second
        // LeaveGroup with no active group reports group 0 and code 5.
        assertEquals(list(2002L, 0), received("HandleLeaveGroup").arguments);
        assertEquals(0, groups().activeGroupId);
        call("LeaveGroup", null);
        assertEquals(list(0L, 5), received("HandleLeaveGroup").arguments);
    }

    @Test
    public void monitorFlagIsSetAndCleared() throws Exception {
        login("car1");
        call("AddMonitorGroup", 2002);
        assertTrue(group(groups(), 2002).isMonitorGroup);
        call("RemoveMonitorGroup", 2002);
        assertFalse(group(groups(), 2002).isMonitorGroup);
    }

    @Test
    public void inviteMakesATemporaryGroupOfTheKnownUsers() throws Exception {
        login("car1");
        // The unknown id 4242 is dropped, and the new group 2004 holds only 1001 and 1003 and
        // becomes the active group.
        call("InviteTmpGroup", list(1003, 4242, 1001));
        assertEquals(list(1003, "Car 3", 2004), received("HandleInviteTmpGroup").arguments);
        Groups groups = groups();
        Group tmp = group(groups, 2004);
        assertTrue(tmp.isTmpGroup);
        assertEquals(2004, groups.activeGroupId);
        assertEquals(list(1001L, 1003L), tmp.members.stream().map(member -> member.id).collect(Collectors.toList()));
    }

    @Test
    public void pttTalksToTheActiveGroupAndItsTalkComesBack() throws Exception {
        login("car1");
        call("StartPTT", null);
        // 3 comes back while no group is active; after enter(2002) the same call gives 0 and
        // recording starts.
        assertEquals(3, received("HandleStartPTT").arguments);
        enter(2002);
        call("StartPTT", null);
        assertEquals(0, received("HandleStartPTT").arguments);
        received("StartRecord");
        call("RecordData", list(new byte[3200], 3200));
        // Only the given length of 1000 out of the 3200 bytes counts, so 3200 + 1000 = 4200 bytes
        // are recorded.
        call("RecordData", list(new byte[3200], 1000));
        call("EndPTT", null);
        received("StopRecord");
        List<?> talker = (List<?>) received("SetTalker").arguments;
        // The talk comes back as that of 1003 ("Car 3") in group 2002.
        assertArrayEquals(new long[] {1003}, (long[]) talker.get(0));
        assertEquals(list(2002L, "Car 3", true), talker.subList(1, 4));
        received("StartPlay");
        int blocks = 0;
        for (MethodCall call; !(call = next()).method.equals("StopPlay"); ) {
            blocks += call.method.equals("PlayData") && call.arguments.equals(320) ? 1 : 0;
        }
        // 4200 / 320 = 13.125, so 14 PlayData blocks each report 320, the remainder among them.
        assertEquals(14, blocks); // 4200 bytes recorded
    }

    @Test
    public void pttTimeLimitEndsALongTalkThroughTheTimer() throws Exception {
        call("SetPttTimeLimit", 2);
        login("car1");
        enter(2001);
        call("StartPTT", null);
        received("StartRecord");
        // The limit's timer is the next task on the main looper, due 2000 ms after the talk
        // starts.
        assertEquals(SystemClock.uptimeMillis() + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        call("RecordData", list(new byte[640], 640));
        // Running the looper 2 s forward fires that timer, which ends the talk: recording stops
        // and the recorded 640 bytes play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        received("StopRecord");
        received("StartPlay");
        received("StopPlay");

        call("StartPTT", null); // ended before its limit: its timer ends no later talk that has none
        received("StartRecord");
        // This talk ends by EndPTT after 1 s, while its 2-s timer is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call("EndPTT", null);
        received("StopRecord");
        call("SetPttTimeLimit", 0);
        call("StartPTT", null);
        received("StartRecord");
        // Here 2 s have passed since the earlier talk began, so its timer would be due; this talk
        // must still take its data and play it on EndPTT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call("RecordData", list(new byte[640], 640));
        call("EndPTT", null);
        received("StartPlay");
    }

    @Test
    public void relayedTalkPlaysProcessedOnItsTrackUnlessHeld() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, so the test sees what the relay actually
        // plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        // audioTrack is a static field of PocEngine, read by reflection with a null target.
        Field trackField = PocEngine.class.getDeclaredField("audioTrack");
        trackField.setAccessible(true);
        byte[] pcm = MainActivityTest.tone(400, 16000, 8000); // 2 s; every 320-byte block alike
        login("car1");
        enter(2001);
        // While this flag is true, PlayData calls still reach the Dart side but nothing is written
        // to the track, as the size of 0 below shows.
        call("NotifyOrderPlaying", true);
        call("StartPTT", null);
        received("StartRecord");
        call("RecordData", list(pcm, pcm.length));
        call("EndPTT", null);
        received("StartPlay");
        AudioTrack track = (AudioTrack) trackField.get(null);
        assertNotNull(track);
        received("PlayData");
        received("PlayData");
        assertEquals(0, written.size());
        call("StartPTT", null); // another member has the floor
        // 2 is the answer while another member's talk is still playing.
        assertEquals(2, received("HandleStartPTT").arguments);
        // Clearing the flag ends the relay: StopPlay is sent, the field is cleared and the track
        // is left uninitialized.
        call("NotifyOrderPlaying", false);
        received("StopPlay");
        assertNull(trackField.get(null));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        byte[] played = written.toByteArray();
        // Some, but not all, of the 2 s tone was written after the hold was lifted.
        assertTrue(played.length > 0 && played.length < pcm.length);
        byte[] block = Arrays.copyOf(played, 320);
        // The first written block differs from the input block and still crosses zero, so the tone
        // was changed on its way to the track rather than muted.
        assertFalse(Arrays.equals(Arrays.copyOf(pcm, 320), block));
        assertTrue(MainActivityTest.zeroCrossings(block, 0) > 0);
    }

    @Test
    public void gpsIntervalAnswersAndSettingsReachTheEngine() throws Exception {
        login("car1");
        assertEquals(30, call("GetGpsInterval", null));
        // Clearing the log drops the login's lines, so that only the settings below are compared.
        ShadowLog.clear();
        call("SetLocation", "31.23,121.47");
        call("SetAudioFormat", 2);
        call("SetAudioAdaptive", 1);
        call("SetLanguage", 1);
        call("SetHeartbeatMode", 1);
        call("SetLogType", 3);
        call("SetHeartTime", 45);
        call("UserUploadMsg", list(7, "fuel low"));
        // Each setting logs one line under the "poc" tag, in call order; SetLocation and
        // UserUploadMsg each log two.
        assertEquals(list("location type 1", "location 31.23,121.47", "audio format 2", "audio adaptive 1", "language 1",
                "heartbeat mode 1", "log type 3", "heart time 45", "upload class 7", "upload message fuel low"),
                ShadowLog.getLogsForTag("poc").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
