/*
 * Android helpers for overlay windows, screen metrics, asset drawables and startup permission
 * prompts, logging through the package's own Log class rather than android.util.Log.
 * requestPermissions chains the prompts: the write-settings screen when a background power-saving
 * system setting is 1, then the overlay settings screen, the runtime permission dialog and the
 * battery-optimization exemption screen. Each prompt only starts an activity or dialog and returns
 * without waiting, so the user's answers arrive after the method ends. getFloatWindowType and
 * getFloatWindowWindowManager both depend on hasFloatPermission.
 */
package com.jaltatix.car;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {
    public static final String TAG = AndroidUtil.class.getSimpleName();
    /**
     * Below API 23 overlays need no runtime grant, so true is returned; on newer versions any
     * exception from canDrawOverlays counts as not granted.
     */
    public static boolean hasFloatPermission(Context context) {
        boolean result=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result=Settings.canDrawOverlays(context);
            } catch (Exception e) {
                Log.i("hasFloatPermission", e.getMessage());
                result=false;
            }
        } else {
            result = true;
        }
        Log.i(TAG, "hasFloatPermission:" + result);
        return result;
    }

    /**
     * Without overlay permission the panel type is returned; with it, API 26 and up get
     * TYPE_APPLICATION_OVERLAY and older versions get TYPE_SYSTEM_ERROR.
     */
    public static int getFloatWindowType(Context context) {
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        if (AndroidUtil.hasFloatPermission(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        return type;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }


    /**
     * Returns null when overlay permission is missing, so callers must check the result before
     * adding views.
     */
    public static WindowManager getFloatWindowWindowManager(Context context) {
        WindowManager windowManager = null;
        if (AndroidUtil.hasFloatPermission(context)) {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Decodes an image from the app's assets at filePath; a missing or unreadable asset yields
     * null, and the stream is closed whenever it was opened.
     */
    public static Drawable getDrawable(Context context, String filePath) {
        Drawable drawable = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filePath);
            drawable = Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    /**
     * Returns the dimension resource converted to pixels and truncated to an int, not a dp value.
     */
    public static int getDp(Context context, int id) {
        return context.getResources().getDimensionPixelOffset(id);
    }


    /**
     * Runtime permissions checked by requestPermission; only those not yet granted are put in the
     * request.
     */
    private static final String[] PermissionsArray = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE
    };

    public static void requestPermissions(Activity activity) {
        // The write-settings screen is opened only when the background power-saving setting reads
        // 1.
        if (isMTKBgPowerSave(activity)) {
            requestWriteSettings(activity);
        }

        checkFloatPermission(activity);
        requestPermission(activity);

        requestIgnoringBatteryOptimizations(activity);

    }

    /**
     * Reads the system setting background_power_saving_enable with default 0; only the value 1
     * gives true, and any Throwable while reading leaves the result false.
     */
    public static boolean isMTKBgPowerSave(Context context) {
        boolean result = false;
        try {
            result = Settings.System.getInt(context.getContentResolver(), "background_power_saving_enable", 0) == 1;
        } catch (Throwable throwable) {
            Log.i("isMTKBgPowerSave", "Exception:" + throwable.getMessage());
        }
        Log.i("isMTKBgPowerSave", result + "");
        return result;
    }

    public static void requestWriteSettings(Activity activity) {
        try {
            // On API 23 and up, the settings screen opens only when the app cannot yet write
            // system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity.getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.i("requestWriteSettings", "Exception:" + ex.getMessage());
        }
    }

    public static boolean checkFloatPermission(Activity activity) {
        boolean result=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result = Settings.canDrawOverlays(activity);
                // On the RG360 model the current status is returned without opening the overlay
                // settings screen.
                if ("RG360".equals(Build.MODEL)) {
                    return result;
                }
                if(!result){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            } catch (Exception ex) {
                Log.e("checkFloatPermission", ex.getMessage());
                result = false;
            }
        }
        // The result reflects the state before any settings screen was shown, not the user's later
        // choice.
        return result;
    }

    public static void requestPermission(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needRequestPermissionList = new ArrayList<>();
                int targetSdkVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).applicationInfo.targetSdkVersion;
                // Apps targeting below 23 leave the list empty, so no dialog is shown.
                if (targetSdkVersion >= 23) {
                    for (String permission : PermissionsArray) {
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            needRequestPermissionList.add(permission);
                        }
                    }
                }

                if (needRequestPermissionList.size() > 0) {
                    String[] array = needRequestPermissionList.toArray(new String[0]);
                    Log.e("requestPermission", "" + array.length);
                    // Request code 0 identifies this request when the activity receives the
                    // permission result.
                    activity.requestPermissions(array, 0);
                }
            }
        } catch (Exception ex) {
            Log.e("requestPermission", ex.getMessage());
        }
    }


    /**
     * 请求加入省电白名单
     */
    public static boolean requestIgnoringBatteryOptimizations(Activity activity) {
        boolean ignoringOptimizations = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = activity.getPackageName();
                ignoringOptimizations = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName);
                if (!ignoringOptimizations) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            Log.e("requestIgnoringBatteryOptimizations", ex.getMessage());
        }
        // As in checkFloatPermission, this is the status before the user acts on the exemption
        // screen.
        return ignoringOptimizations;
    }


}
