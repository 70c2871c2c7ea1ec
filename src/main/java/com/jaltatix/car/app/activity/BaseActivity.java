package com.jaltatix.car.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jaltatix.car.api.AppAction;
import com.jaltatix.car.app.res.CommonString;
import com.jaltatix.car.app.service.MainService;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.UserBO;

/**
 * The taxi screens' base: the server calls (action), the passenger and the order, and MainService,
 * bound on create. The service sends its UDP news to the screen in front, through its handler.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Static: each screen created replaces it for every screen.
	 */
	public static AppAction action;
	public Context context;
	public Handler handler;
	public UserBO currentUser;
	public OrderBO currentOrder;
	public MainService boundService;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only while MainService runs in this process and returns its
			// MainBinder.
			boundService = ((MainService.MainBinder) service).getService();
			// The service learns of this screen before the hook runs, so overrides may use
			// boundService.
			boundService.setConnectActivity(BaseActivity.this);
			NotifyServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the connection is lost, not on unbind.
			boundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The application context, so the shared AppAction keeps no screen through its context.
		action = new AppAction(getApplicationContext());
		// BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
		// on the main thread.
		bindService(new Intent(this, MainService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** Back in front (another screen may have been bound since): the service talks to this one again. */
	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume usually comes before the connection, hence the null check;
		// onServiceConnected covers that case.
		if (boundService != null) {
			boundService.setConnectActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds before the activity itself is torn down; boundService keeps its last value.
		unbindService(connection);
		super.onDestroy();
	}

	/** Called once the service is bound and knows this screen. */
	public void NotifyServiceConnected() {
	}

	public void hideSoftKeyBoard(View view) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void saveSharedPreferences(String key, String value) {
		// commit writes to disk before returning.
		getSharedPreferences(CommonString.JaltatixCarSettingFile, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The saved value, or null. */
	public String loadSharedPreferences(String key) {
		return getSharedPreferences(CommonString.JaltatixCarSettingFile, Context.MODE_PRIVATE).getString(key, null);
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 only when the app's own package is not found.
			return 0;
		}
	}

	/** The bitmap scaled to width x height pixels. */
	public Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// true filters the scaled pixels; the aspect ratio is not kept unless width and height
		// keep it.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
