/*
 * Application subclass that only passes onCreate to the platform.
 */
package com.jaltatix.car.app.activity;

import android.app.Application;

public final class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
