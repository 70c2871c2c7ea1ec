package com.jaltatix.car;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short sounds that ship with the app as raw resources, by name. A sound is loaded on
 * its first use and played once loaded; later uses play it at once.
 */
public class SoundPlayer {
    private static final String TAG = SoundPlayer.class.getSimpleName();
    private final Context context;
    /**
     * At most three sounds play at once.
     */
    private final SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    private final Map<String, Integer> soundIds = new HashMap<>();

    public SoundPlayer(Context context) {
        this.context = context;
        // A sound is played as soon as it loads, which is how the first use of a name is heard;
        // status 0 means the load succeeded.
        soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
            if (status == 0) {
                pool.play(soundId, 1, 1, 0, 0, 1);
            }
        });
    }

    /**
     * Logs and plays nothing when no sound of that name ships with the app.
     */
    public void playSound(String name) {
        Integer soundId = soundIds.get(name);
        if (soundId != null) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
            return;
        }
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        Log.i(TAG, "playSound:" + name + ":" + resId);
        // Unknown names are not cached, so each call looks the name up again.
        if (resId == 0) {
            return;
        }
        // The id is cached before its load ends; a second call before then plays an id that has
        // not loaded yet.
        soundIds.put(name, soundPool.load(context, resId, 1));
    }
}
