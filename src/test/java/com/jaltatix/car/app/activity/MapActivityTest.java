package com.jaltatix.car.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.jaltatix.car.R;
import com.jaltatix.car.entity.OrderBO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * MapActivity's jobs as the system starts it, against the taxi server stand-in; the test sets the
 * device's position and geocoder answers and plays the drivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends TaxiRig {
    private boolean shown(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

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
        waitFor(() -> server.code(PHONE) != null);
        String code = server.code(PHONE);
        ((EditText) form.findViewById(R.id.edit_code)).setText(code.equals("0000") ? "1111" : "0000");
        form.findViewById(R.id.btn_register).performClick();
        waitFor(() -> form.findViewById(R.id.btn_register).isEnabled());
        assertEquals(map.getString(R.string.eventWrongCode), alerted());
        ((EditText) form.findViewById(R.id.edit_code)).setText(code);
        form.findViewById(R.id.btn_register).performClick();
        waitFor(() -> shown(R.id.Button_head));
        assertEquals(map.getString(R.string.welcome), alerted());
        assertFalse(popup.isShowing());
        assertEquals(PHONE, saved("phoneNum"));
        assertTrue(saved("password").matches("[A-Z]{6}"));
        assertFalse(shown(R.id.TextView_register));
    }

    @Test
    public void aSavedAccountLogsInAndTheOpenOrderComesBackWithItsHeartbeat() {
        account();
        OrderBO order = (OrderBO) answer(l -> action.rentCarRequest(PHONE, "secret", LAT, LNG, "North Gate", "West Station", 0, 0, 0, l));
        start();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        assertEquals("2", text(map.getWindow().getDecorView(), R.id.TextView_driverCount));
        server.accept(order.getOrder_id(), DRIVER);
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
        assertEquals("Wang Lei", text(map.getWindow().getDecorView(), R.id.TextView_driverName));
    }

    @Test
    public void theFirstFixCentresTheMapShowsTheStartAndTheCarsAndMovingTheMapFindsTheNewStart() {
        account();
        start();
        fix();
        assertEquals(LAT, baiduMap().getMapStatus().target.latitude, 1e-9);
        waitFor(() -> text(map.getWindow().getDecorView(), R.id.Button_start).startsWith("Dongcheng"));
        assertEquals("Dongcheng Chang'an Avenue 1 Tiananmen", text(map.getWindow().getDecorView(), R.id.Button_start));
        geocode(address("Beijing", "Wangfujing"));
        baiduMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.91, 116.41)).build()));
        waitFor(() -> text(map.getWindow().getDecorView(), R.id.Button_start).endsWith("Wangfujing"));
        geocode(address("Tianjin", "Harbour"));
        baiduMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.1, 117.2)).build()));
        waitFor(() -> map.getString(R.string.onlyLocalDeparture).equals(ShadowToast.getTextOfLatestToast()));
    }
}
