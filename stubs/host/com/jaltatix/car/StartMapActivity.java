package com.jaltatix.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.jaltatix.car.api.Api;
import com.jaltatix.car.app.activity.GetSuggestionResultActivity;
import com.jaltatix.car.app.activity.MapActivity;
import com.jaltatix.car.app.service.MainService;

import dispatch.TaxiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device and the system around the taxi screens: starts the taxi server stand-in
 * on a free port, MainService and MapActivity on Robolectric with a device position in Beijing and
 * the geocoder's answer for it, picks the destination in GetSuggestionResultActivity, places the
 * order, has a driver take it and prints what the screen shows. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMapActivity {
    private MapActivity map;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private BaiduMap baiduMap() {
        try {
            Field field = MapActivity.class.getDeclaredField("baiduMap");
            field.setAccessible(true);
            return (BaiduMap) field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String when) {
        System.out.println("--- " + when);
        System.out.println("start:  " + text(R.id.Button_start));
        System.out.println("end:    " + text(R.id.Button_end));
        System.out.println("status: " + (shown(R.id.LinearLayout_orderCancel) ? "waiting for a driver, "
                + text(R.id.TextView_driverCount) + " drivers told" : shown(R.id.LinearLayout_orderSuccess)
                ? "a driver took the order" : "ordering"));
        if (shown(R.id.LinearLayout_orderSuccess)) {
            System.out.println("driver: " + text(R.id.TextView_driverName) + ", " + text(R.id.TextView_driverStar) + " stars");
            System.out.println("car:    " + text(R.id.TextView_carDesc) + ", " + text(R.id.TextView_carNum));
        }
        BaiduMap baiduMap = baiduMap();
        System.out.println("map centre: " + baiduMap.getMapStatus().target.latitude + ", " + baiduMap.getMapStatus().target.longitude);
        for (Overlay overlay : baiduMap.getOverlays()) {
            Marker marker = (Marker) overlay;
            System.out.println("marker: " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
    }

    @Test
    public void start() throws Exception {
        String phone = "13812345678";
        TaxiServer server = new TaxiServer(0, Paths.get("stubs/taxi/drivers.txt"));
        System.setProperty(Api.SERVER, server.url());
        Application app = RuntimeEnvironment.getApplication();
        MainService service = Robolectric.setupService(MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        SDKInitializer.initialize(app);
        Address here = new Address(Locale.CHINA);
        here.setAdminArea("Beijing");
        here.setLocality("Beijing");
        here.setSubLocality("Dongcheng District, ");
        here.setThoroughfare("East Chang'an Avenue ");
        here.setSubThoroughfare("1, ");
        here.setFeatureName("Tiananmen");
        here.setAddressLine(0, "Tiananmen, Beijing");
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(here));

        // an account registered before, kept as the app keeps it
        new Api().sendSmsCode4Register(phone);
        new Api().registerByPhone(phone, server.code(phone), "secret");
        app.getSharedPreferences("JaltatixCarSettingFile", 0).edit().putString("phoneNum", phone)
                .putString("password", "secret").putString("ignoreVersionCode", "2").commit();

        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        map = controller.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> text(R.id.Button_start).contains("Tiananmen") && baiduMap().getOverlays().size() == 3);
        print("first fix");

        map.findViewById(R.id.Button_end).performClick();
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        GetSuggestionResultActivity pick = Robolectric.buildActivity(GetSuggestionResultActivity.class, asked).setup().get();
        waitFor(() -> pick.boundService != null);
        ((EditText) pick.findViewById(R.id.edit_addr)).setText("Beijing West Railway Station");
        ListView list = pick.findViewById(R.id.list_addr_result);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(map).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        controller.restart().resume();

        map.findViewById(R.id.LinearLayout_sendOrder).performClick();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        print("order " + map.currentOrder.getOrder_id() + " placed");
        server.accept(map.currentOrder.getOrder_id(), "13900000001");
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
        print("the driver 13900000001 accepts it");
        service.stopUdpHeartbeatTimer();
        server.stop();
    }
}
