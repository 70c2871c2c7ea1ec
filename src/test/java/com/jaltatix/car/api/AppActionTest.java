/*
 * Runs each AppAction call against a TaxiServer loaded from the drivers file, whose url is set in
 * the Api.SERVER property before the AppAction is made. run() starts a call with a Result as its
 * listener and polls until a callback fires; ok() and fails() then assert which callback it was
 * and return its data or message. Server helpers such as code, accept, speak, move and finish let
 * the test act for the server and the driver, and read back what the server received. Messages
 * from checks and from server events are compared with the app's string resources.
 */
package com.jaltatix.car.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jaltatix.car.R;
import com.jaltatix.car.app.util.CommonUtil;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.ServerVersion;
import com.jaltatix.car.entity.UpdateParser;
import com.jaltatix.car.entity.UserBO;
import com.jaltatix.car.entity.VoiceBO;

import dispatch.TaxiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each AppAction call as the taxi screens make it, against the taxi server stand-in; the test
 * plays the drivers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActionTest {
    /**
     * The passenger's number; DRIVER is a number among the server's drivers, as getPhoneList
     * shows.
     */
    static final String PHONE = "13812345678";
    static final String DRIVER = "13900000001";
    static final double LAT = 39.9087, LNG = 116.3975;
    /**
     * 20 bytes, so a length of 10 sends the first half and a length of 20 sends all of it.
     */
    static final byte[] VOICE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    private TaxiServer server;
    private Context context;
    private AppAction action;

    @Before
    public void setUp() throws Exception {
        server = new TaxiServer(0, Paths.get("stubs/taxi/drivers.txt"));
        System.setProperty(Api.SERVER, server.url());
        context = RuntimeEnvironment.getApplication();
        action = new AppAction(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts one AppAction call with the listener. */
    @SuppressWarnings("rawtypes")
    public interface Job {
        void start(ActionCallbackListener listener);
    }

    public static class Result implements ActionCallbackListener<Object> {
        /**
         * done is volatile because the callback may run on another thread than the polling one;
         * data and error are set before it.
         */
        public volatile boolean done;
        public Object data;
        public String error;

        public void onSuccess(Object data) {
            this.data = data;
            done = true;
        }

        public void onFailure(String errorMessage) {
            error = errorMessage;
            done = true;
        }
    }

    /** Lets the background thread and then the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep, which gives the background thread time, followed by
        // a run of the main looper, where callbacks may be posted: about 10 s in all.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", condition.getAsBoolean());
    }

    static Result run(Job job) throws InterruptedException {
        Result result = new Result();
        job.start(result);
        waitFor(() -> result.done);
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T ok(Job job) throws InterruptedException {
        Result result = run(job);
        // The error is also the message, so an unexpected failure shows the server's or the app's
        // reason.
        assertNull(result.error, result.error);
        // Unchecked cast: the caller's target type decides what the data is taken as.
        return (T) result.data;
    }

    static String fails(Job job) throws InterruptedException {
        Result result = run(job);
        assertNotNull("succeeded", result.error);
        return result.error;
    }

    private String text(int id) {
        return context.getString(id);
    }

    private void register(String password) throws InterruptedException {
        ok(l -> action.sendSmsCode4Register(PHONE, l));
        // The server keeps the code it sent, and registering with it creates the account.
        ok(l -> action.registerByPhone(PHONE, server.code(PHONE), password, l));
    }

    private String order() throws InterruptedException {
        // The place names are checked by getOrderList; the caller must be registered first.
        OrderBO order = ok(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "North Gate", "West Station", 0, 0, 0, l));
        return order.getOrder_id();
    }

    @Test
    public void sendSmsCode4RegisterChecksTheNumberAndTheServerMakesACode() throws Exception {
        // An empty number and a number with a country prefix give different messages.
        assertEquals(text(R.string.errorPhoneNumEmpty), fails(l -> action.sendSmsCode4Register("", l)));
        assertEquals(text(R.string.errorPhoneNum), fails(l -> action.sendSmsCode4Register("+8613812345678", l)));
        ok(l -> action.sendSmsCode4Register(PHONE, l));
        assertTrue(server.code(PHONE).matches("\\d{4}"));
        // the server's failure event reaches the listener as its string
        assertEquals(text(R.string.eventCodeTooOften), fails(l -> action.sendSmsCode4Register(PHONE, l)));
    }

    @Test
    public void registerByPhoneNeedsTheCodeThatTheServerSent() throws Exception {
        assertEquals(text(R.string.errorCodeEmpty), fails(l -> action.registerByPhone(PHONE, "", "pw", l)));
        // Registering before any code was requested fails with its own event.
        assertEquals(text(R.string.eventNoCode), fails(l -> action.registerByPhone(PHONE, "1234", "pw", l)));
        ok(l -> action.sendSmsCode4Register(PHONE, l));
        // Picks a code that is surely not the real one.
        String wrong = server.code(PHONE).equals("0000") ? "1111" : "0000";
        assertEquals(text(R.string.eventWrongCode), fails(l -> action.registerByPhone(PHONE, wrong, "pw", l)));
        UserBO user = ok(l -> action.registerByPhone(PHONE, server.code(PHONE), "pw", l));
        assertEquals(PHONE, user.getPhoneNum());
    }

    @Test
    public void loginByAppAnswersTheChallengeAndGetsTheOpenOrder() throws Exception {
        assertEquals(text(R.string.errorPassword), fails(l -> action.loginByApp(PHONE, "", l)));
        assertEquals(text(R.string.eventNotRegistered), fails(l -> action.loginByApp(PHONE, "pw", l)));
        register("pw");
        assertEquals(text(R.string.eventWrongPassword), fails(l -> action.loginByApp(PHONE, "other", l)));
        // With no open order, a successful login returns null data; after order() it returns that
        // order, still waiting, with 2 drivers around.
        assertNull(ok(l -> action.loginByApp(PHONE, "pw", l)));
        String id = order();
        OrderBO open = ok(l -> action.loginByApp(PHONE, "pw", l));
        assertEquals(id, open.getOrder_id());
        assertEquals(OrderBO.STATUS_WAIT, open.getStatus());
        assertEquals(2, open.getDriver_cnt());
    }

    @Test
    public void listNearbyCarGivesTheCarsWithin2Km() throws Exception {
        List<UserBO> cars = ok(l -> action.listNearbyCar(LAT, LNG, l));
        assertEquals(2, cars.size());
        assertEquals(39.91, cars.get(0).getLat(), 1e-9);
        assertEquals(116.399, cars.get(0).getLng(), 1e-9);
    }

    @Test
    public void rentCarRequestChecksThePlacesAndGetsTheOrdersUdpAddress() throws Exception {
        assertEquals(text(R.string.noPhoneNum), fails(l -> action.rentCarRequest(null, "pw", LAT, LNG, "A", "B", 0, 0, 0, l)));
        // Coordinates this close to 0, 0 count as having no start position.
        assertEquals(text(R.string.noStartPos), fails(l -> action.rentCarRequest(PHONE, "pw", 0.000005, -0.000003, "A", "B", 0, 0, 0, l)));
        assertEquals(text(R.string.errorStartPosEmpty), fails(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "", "B", 0, 0, 0, l)));
        assertEquals(text(R.string.errorEndPosEmpty), fails(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "A", "", 0, 0, 0, l)));
        register("pw");
        OrderBO order = ok(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "A", "B", 0, 0, 0, l));
        assertNotNull(order.getOrder_id());
        assertEquals(2, order.getDriver_cnt());
        // The order carries the UDP address for its news: the loopback host and the server's UDP
        // port.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), order.getIp());
        assertEquals(server.udpPort(), order.getPort());
        assertTrue(order.getHeart() > 0);
        // A second order while the first is open fails with the server's event.
        assertEquals(text(R.string.eventOrderInProgress), fails(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "A", "B", 0, 0, 0, l)));
    }

    @Test
    public void rentCarByVoiceRequestSendsTheLeadingPartOfTheVoice() throws Exception {
        assertEquals(text(R.string.noPhoneNum), fails(l -> action.rentCarByVoiceRequest(null, "pw", LAT, LNG, 0, VOICE, 10, l)));
        assertEquals(text(R.string.noStartPos), fails(l -> action.rentCarByVoiceRequest(PHONE, "pw", 0, 0, 0, VOICE, 10, l)));
        register("pw");
        OrderBO order = ok(l -> action.rentCarByVoiceRequest(PHONE, "pw", LAT, LNG, 0, VOICE, 10, l));
        assertEquals(2, order.getDriver_cnt());
        // The length argument of 10 limits the upload to the first 10 bytes.
        assertArrayEquals(Arrays.copyOf(VOICE, 10), server.heard(order.getOrder_id()).get(0));
    }

    @Test
    public void sendVoiceReachesTheDriverOnceTheOrderIsTaken() throws Exception {
        register("pw");
        String id = order();
        // Voice to an order no driver has accepted fails.
        assertEquals(text(R.string.eventNotAccepted), fails(l -> action.sendVoice(PHONE, id, VOICE, 20, l)));
        server.accept(id, DRIVER);
        ok(l -> action.sendVoice(PHONE, id, VOICE, 20, l));
        assertArrayEquals(VOICE, server.heard(id).get(0));
    }

    @Test
    public void requestVoiceTakesTheDriversVoiceInTurn() throws Exception {
        register("pw");
        String id = order();
        server.accept(id, DRIVER);
        server.speak(id, new byte[] {1, 2});
        server.speak(id, new byte[] {3});
        assertEquals(text(R.string.errorResponseFailed), fails(l -> action.requestVoice(DRIVER, id, l))); // not DRIVER's order
        VoiceBO first = ok(l -> action.requestVoice(PHONE, id, l));
        assertArrayEquals(new byte[] {1, 2}, first.getVoiceData());
        // Remain counts the pieces still queued: of 2, after the first 1 is left, after the second
        // 0, and then a further request fails.
        assertEquals(1, first.getRemain());
        VoiceBO last = ok(l -> action.requestVoice(PHONE, id, l));
        assertArrayEquals(new byte[] {3}, last.getVoiceData());
        assertEquals(0, last.getRemain());
        assertEquals(text(R.string.errorResponseFailed), fails(l -> action.requestVoice(PHONE, id, l)));
    }

    @Test
    public void cancelOrderEndsTheOpenOrderAndPrefersTheServersMessage() throws Exception {
        assertEquals(text(R.string.invalidOrder), fails(l -> action.CancelOrder(null, l)));
        register("pw");
        String id = order();
        ok(l -> action.CancelOrder(id, l));
        // Here the server's own text is returned as the message, not a resource string.
        assertEquals("no open order " + id, fails(l -> action.CancelOrder(id, l)));
        // A new order succeeds, so the cancelled one no longer blocks ordering.
        order();
    }

    @Test
    public void getOrderListGivesThePassengersOrders() throws Exception {
        register("pw");
        String id = order();
        List<OrderBO> orders = ok(l -> action.getOrderList(PHONE, "pw", l));
        assertEquals(1, orders.size());
        assertEquals(id, orders.get(0).getOrder_id());
        assertEquals("North Gate", orders.get(0).getStart());
        assertEquals("West Station", orders.get(0).getEnd());
    }

    @Test
    public void getPhoneListGivesTheDriversPhones() throws Exception {
        String phones = ok(l -> action.getPhoneList(l));
        assertTrue(phones, phones.contains(DRIVER));
    }

    @Test
    public void commentDriverRatesTheOrdersDriverWith1To5Stars() throws Exception {
        assertEquals(text(R.string.errorPhoneNumEmpty), fails(l -> action.commentDriver("", "5", l)));
        register("pw");
        String id = order();
        server.accept(id, DRIVER);
        server.finish(id);
        assertEquals(text(R.string.eventBadStar), fails(l -> action.commentDriver(id, "6", l)));
        ok(l -> action.commentDriver(id, "3", l));
        // DRIVER shows 4.8 stars in the UDP test; after a rating of 3, 3.9 matches their mean,
        // (4.8 + 3) / 2.
        assertEquals("3.9", server.star(DRIVER));
    }

    @Test
    public void submitSuggestReachesTheServer() throws Exception {
        String suggestion = "The driver was kind and the car was clean.";
        ok(l -> action.SubmitSuggest(PHONE, suggestion, l));
        assertEquals(Arrays.asList(PHONE + ": " + suggestion), server.suggestions());
        // An empty suggestion is rejected by the server, not by an app-side check.
        assertEquals(text(R.string.eventBadRequest), fails(l -> action.SubmitSuggest(PHONE, "", l)));
    }

    @Test
    public void getServerVersionGivesTheUpdateXmlAndItsFile() throws Exception {
        String xml = ok(l -> action.getServerVersion(l));
        // The returned text is the update XML, parsed as the app parses it; its file URL must
        // download with HTTP 200.
        ServerVersion version = UpdateParser.parser(CommonUtil.getStringStream(xml));
        assertEquals(2, version.getVersion());
        assertEquals("JaltatixCar-2.apk", version.getName());
        assertNotNull(version.getTitle());
        assertNotNull(version.getInfo());
        HttpURLConnection download = (HttpURLConnection) new URL(version.getUrl()).openConnection();
        assertEquals(200, download.getResponseCode());
    }

    @Test
    public void sendExceptionReportsToTheServer() throws Exception {
        String report = "java.lang.IllegalStateException: no order\n\tat MapActivity.initOrder";
        // No listener is given, so the test polls the server's reports instead.
        action.sendException(report, null);
        waitFor(() -> !server.reports().isEmpty());
        assertEquals(Arrays.asList(report), server.reports());
    }

    @Test
    public void recvUdpDataGetsTheOrdersNewsAfterAHeartbeat() throws Exception {
        register("pw");
        OrderBO order = ok(l -> action.rentCarRequest(PHONE, "pw", LAT, LNG, "A", "B", 0, 0, 0, l));
        // The heartbeat is sent first so the server has an address for the order's news;
        // RecvUdpData is then called directly on the test thread.
        action.sendUdpHeartBeat(order.getOrder_id(), order.getIp(), order.getPort());
        server.accept(order.getOrder_id(), DRIVER);
        ApiResponse<OrderBO> taken = action.RecvUdpData();
        assertTrue(taken.isSuccess());
        OrderBO driver = taken.getObj();
        assertEquals(OrderBO.STATUS_RECEIVED, driver.getStatus());
        assertEquals("Wang Lei", driver.getName());
        assertEquals("4.8", driver.getStar());
        assertEquals("white Volkswagen Santana", driver.getCar_desc());
        assertEquals("京A·T1001", driver.getCar_licence());
        assertEquals(DRIVER, driver.getDriver_num());
        assertEquals(39.91, driver.getLat(), 1e-9);
        server.move(DRIVER, 39.905, 116.395);
        // Each change made on the server brings a new packet: a move updates the driver's
        // position, spoken voice gives event "1" and the end of the trip gives event "2".
        assertEquals(116.395, action.RecvUdpData().getObj().getLng(), 1e-9);
        server.speak(order.getOrder_id(), VOICE);
        assertEquals("1", action.RecvUdpData().getEvent());
        server.finish(order.getOrder_id());
        assertEquals("2", action.RecvUdpData().getEvent());
    }
}
