package com.jaltatix.car;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings file, Constant.SettingFileName. Integers are stored as
 * integers, any other value as its string.
 */
public class SharedPreferencesUtil {

    /**
     * Anything but an Integer, longs and booleans too, is saved as its string; a null value is
     * saved as the text "null".
     */
    public static void saveSharedPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes in the background; the new value can be read back at once.
        editor.apply();
    }

    /**
     * Returns the stored value, or defaultValue when the key is not set; the type of defaultValue
     * says how the value was stored.
     */
    public static Object loadSharedPreferences(Context context, String key, Object defaultValue) {
        SharedPreferences settings = getSettings(context);
        // A key saved as a string but read with an Integer default, or the reverse, makes
        // SharedPreferences throw ClassCastException.
        if (defaultValue instanceof Integer) {
            return settings.getInt(key, (Integer) defaultValue);
        }
        return settings.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(Constant.SettingFileName, Context.MODE_PRIVATE);
    }
}
