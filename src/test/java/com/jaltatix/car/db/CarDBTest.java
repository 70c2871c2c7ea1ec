/*
 * Stores a text order and a voice order in CarDB and marks the state of the newest. It checks that
 * loadOrders returns them oldest first with their fields, a timestamp and the state. It also
 * checks that getNoteVoice returns only a voice order's recorded bytes and that deleteOrders
 * empties the store.
 */
package com.jaltatix.car.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatix.car.entity.OrderBO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarDBTest {
    @Test
    public void keepsTheNotesTheNewestNotesStateAndTheVoice() {
        CarDB db = CarDB.getInstance(RuntimeEnvironment.getApplication());
        OrderBO text = new OrderBO();
        text.setType(OrderBO.TYPE_TEXT);
        text.setStart("North Gate");
        text.setEnd("West Station");
        text.setLat(39.9087);
        text.setStatus(OrderBO.STATUS_WAIT);
        db.addOrder(text);
        OrderBO voice = new OrderBO();
        voice.setType(OrderBO.TYPE_VOICE);
        voice.setData(new byte[] {1, 2, 3, 4});
        // Only the first dataLength bytes are kept: 4 are given and 3 are stored.
        voice.setDataLength(3);
        voice.setStatus(OrderBO.STATUS_WAIT);
        db.addOrder(voice);
        // Only the newest note, the voice order, takes the state; the text order stays waiting.
        db.setLastNoteState(OrderBO.STATUS_RECEIVED);

        List<OrderBO> notes = db.loadOrders();
        assertEquals(2, notes.size());
        OrderBO first = notes.get(0), second = notes.get(1);
        assertEquals(OrderBO.TYPE_TEXT, first.getType());
        assertEquals("North Gate", first.getStart());
        assertEquals("West Station", first.getEnd());
        assertEquals(39.9087, first.getLat(), 1e-9);
        // Lng was never set, so it reads back as null.
        assertNull(first.getLng());
        assertEquals(OrderBO.STATUS_WAIT, first.getStatus());
        // addOrder stamps the time as year-month-day hour:minute:second.
        assertTrue(first.getTime(), first.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(OrderBO.TYPE_VOICE, second.getType());
        assertEquals(OrderBO.STATUS_RECEIVED, second.getStatus());

        assertArrayEquals(new byte[] {1, 2, 3}, db.getNoteVoice(Integer.valueOf(second.getOrder_id())).getVoiceData());
        // A text order has no voice, so the lookup gives null.
        assertNull(db.getNoteVoice(Integer.valueOf(first.getOrder_id())));
        db.deleteOrders();
        assertTrue(db.loadOrders().isEmpty());
    }
}
