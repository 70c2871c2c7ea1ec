/*
 * Creates the SQLite schema on first open: a single tab_order table whose id autoincrements and
 * whose time defaults to the local time of the insert. onUpgrade does nothing, so raising the
 * version leaves the existing table and data unchanged.
 */
package com.jaltatix.car.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CarOpenHelper extends SQLiteOpenHelper {
	public static final String CREATE_ORDER = "create table tab_order (" + "id integer primary key autoincrement, "
			+ "time timestamp NOT NULL DEFAULT (datetime('now','localtime')), "
			+ "src text, " + "target text, " + "isaudio integer, " + "lat float, " + "lng float, " + "data blob, "
			+ "data_length integer, " + "driver_tel text, " + "state integer" + ")";

	public CarOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_ORDER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
