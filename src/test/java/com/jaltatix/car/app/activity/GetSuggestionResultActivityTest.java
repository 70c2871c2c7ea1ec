/*
 * Walks the place picker as the map screen uses it, once for the start button and once for the end
 * button, and then orders a taxi. For each button the map starts the picker for a result; the test
 * builds the picker from that intent and checks its city toggle. It then types text and picks the
 * second suggestion, and hands the result back to the map, whose button must show the place. The
 * order then goes through its cancel and success views as the driver accepts it.
 */
package com.jaltatix.car.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.jaltatix.car.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Choosing the start and the end in GetSuggestionResultActivity as MapActivity starts it, then
 * ordering from them.
 */
@RunWith(RobolectricTestRunner.class)
public class GetSuggestionResultActivityTest extends TaxiRig {
    @Test
    public void typedTextListsItselfAndThePlacesFoundAndAPickedRowGoesBackToTheMapsButton() {
        account();
        start();
        fix();
        geocode(address("Beijing", "Wangfujing"), new Address(Locale.CHINA));
        for (int button : new int[] {R.id.Button_start, R.id.Button_end}) {
            map.findViewById(button).performClick();
            Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
            // The map is paused and stopped while the picker runs, and restarted and resumed after
            // the result comes back.
            controller.pause().stop();
            GetSuggestionResultActivity pick = Robolectric.buildActivity(GetSuggestionResultActivity.class, asked).setup().get();
            // The picker's views are used only once its service is bound.
            waitFor(() -> pick.boundService != null);
            Button city = pick.findViewById(R.id.Button_city);
            assertEquals("Beijing", city.getText().toString());
            // The city button switches between the geocoded city and the countrywide label.
            city.performClick();
            assertEquals(pick.getString(R.string.Countrywide), city.getText().toString());
            city.performClick();
            assertEquals("Beijing", city.getText().toString());
            ((EditText) pick.findViewById(R.id.edit_addr)).setText("Wangfu");
            ListView list = pick.findViewById(R.id.list_addr_result);
            // Two rows: the typed text itself, then the place found; row 1 is picked.
            waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals("Wangfu", ((SuggestionResult.SuggestionInfo) list.getAdapter().getItem(0)).key);
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            assertTrue(pick.isFinishing());
            // The picker's result code and intent are passed to the map by hand.
            shadowOf(map).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
            controller.restart().resume();
            assertEquals("Wangfujing", text(map.findViewById(R.id.LinearLayout_bottom), button));
        }
        map.findViewById(R.id.LinearLayout_sendOrder).performClick();
        waitFor(() -> shown(R.id.LinearLayout_orderCancel));
        server.accept(map.currentOrder.getOrder_id(), DRIVER);
        waitFor(() -> shown(R.id.LinearLayout_orderSuccess));
    }
}
