package com.jaltatix.car.app.util;

import android.content.Context;
import android.util.Log;

import com.jaltatix.car.app.activity.MapActivity;

/**
 * Reports exceptions to the taxi server: those that the app catches through handleException, and,
 * once init has run, every uncaught one before the previous default handler takes it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler instance = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The application context, since this one handler lives as long as the process.
		this.context = context.getApplicationContext();
		// A second init must not make previous point to this handler, or uncaughtException would
		// call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			// Installed after context is set, so uncaughtException never sees a null context.
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Reports before handing on, while the process still runs.
		handleException(context, ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	/** Logs the exception and sends its stack trace to the server. */
	public static void handleException(Context context, Throwable ex) {
		String report = context.getPackageName() + ": " + Log.getStackTraceString(ex);
		Log.e(TAG, report);
		// Runs on the thread that failed.
		MapActivity.sendException(report);
	}
}
