/*
 * Keeps one instance per process and opens its database writable once, at construction; the
 * connection then stays open. Callers add notes, read them all back in id order, set the state of
 * the newest row, fetch one note's voice by row id, or clear the table. The column names used here
 * must match the table that CarOpenHelper creates, since every query names them directly.
 */
package com.jaltatix.car.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.VoiceBO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The passenger's own order notes, in CarOpenHelper's tab_order table.
 */
public class CarDB {
	public static final String DB_NAME = "jaltatix_car.db";

	public static final int VERSION = 1;

	private static CarDB carDB;

	private SQLiteDatabase db;

	private CarDB(Context context) {
		db = new CarOpenHelper(context, DB_NAME, null, VERSION).getWritableDatabase();
	}

	/**
	 * Synchronized so that two threads cannot each build an instance. It keeps the application
	 * context, so the singleton holds no activity.
	 */
	public synchronized static CarDB getInstance(Context context) {
		if (carDB == null) {
			carDB = new CarDB(context.getApplicationContext());
		}
		return carDB;
	}

	public void addOrder(OrderBO order) {
		ContentValues values = new ContentValues();
		values.put("src", order.getStart());
		values.put("target", order.getEnd());
		// Only TYPE_VOICE stores 1; any other type stores 0, which loadOrders reads back as
		// TYPE_TEXT.
		values.put("isaudio", order.getType() == OrderBO.TYPE_VOICE ? 1 : 0);
		// lat and lng may be null, and ContentValues then stores SQL NULL, which loadOrders turns
		// back into null.
		values.put("lat", order.getLat());
		values.put("lng", order.getLng());
		// The blob can be longer than the voice. data_length records how many bytes count, and
		// getNoteVoice trims to it.
		values.put("data", order.getData());
		values.put("data_length", order.getDataLength());
		values.put("driver_tel", order.getDriver_num());
		values.put("state", order.getStatus());
		db.insert("tab_order", null, values);
	}

	/**
	 * All notes, oldest first, without their voice; the row id is the order id.
	 */
	public List<OrderBO> loadOrders() {
		List<OrderBO> list = new ArrayList<OrderBO>();
		// The column order here fixes indexes 0 to 8 read below, so adding or moving a column
		// means renumbering them.
		Cursor cursor = db.query("tab_order", new String[] { "id", "time", "src", "target", "isaudio", "lat", "lng",
				"driver_tel", "state" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			OrderBO order = new OrderBO();
			order.setOrder_id(cursor.getString(0));
			order.setTime(cursor.getString(1));
			order.setStart(cursor.getString(2));
			order.setEnd(cursor.getString(3));
			order.setType(cursor.getInt(4) == 1 ? OrderBO.TYPE_VOICE : OrderBO.TYPE_TEXT);
			// The null check comes first so that a missing position stays null instead of being
			// read as a number.
			order.setLat(cursor.isNull(5) ? null : cursor.getDouble(5));
			order.setLng(cursor.isNull(6) ? null : cursor.getDouble(6));
			order.setDriver_num(cursor.getString(7));
			order.setStatus(cursor.getInt(8));
			list.add(order);
		}
		cursor.close();
		return list;
	}

	/**
	 * Sets the state of the newest note.
	 */
	public void setLastNoteState(int state) {
		// max(id) picks the newest row. On an empty table the subquery gives NULL, no row matches,
		// and nothing changes.
		db.execSQL("update tab_order set state = ? where id = (select max(id) from tab_order)", new Object[] { state });
	}

	public void deleteOrders() {
		db.delete("tab_order", null, null);
	}

	/**
	 * The voice of note id, or null when it has none.
	 */
	public VoiceBO getNoteVoice(int id) {
		VoiceBO voice = null;
		Cursor cursor = db.query("tab_order", new String[] { "data", "data_length" }, "id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		// moveToFirst is false when no row has this id; a note with a NULL data column also yields
		// null.
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			voice = new VoiceBO();
			// copyOf keeps data_length bytes. If data_length exceeds the blob, the copy is padded
			// with zeros; if it is smaller, the tail is dropped.
			voice.setVoiceData(Arrays.copyOf(cursor.getBlob(0), cursor.getInt(1)));
		}
		cursor.close();
		return voice;
	}
}
