/*
 * Loads short sounds into an Android SoundPool and plays them at the music stream's current
 * volume. The constructor resolves each given reflection field's name to a raw resource id and
 * loads only names starting with sound_, keyed by that resource id. playSound looks a sound up by
 * resource id and stores the stream it started in a four-entry ring that stopAll walks; close
 * stops everything, releases the pool and drops it.
 */
package eu.cyvevan.matyibase;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

class MSoundPool {

    Context appContext;

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;

    private static String TAG = "MatyiSnd";
    final int soundPoolStreamCnt = 4;
    // The stream ids of the last soundPoolStreamCnt plays, which are all that can still sound.
    private int[] streamIds = new int[soundPoolStreamCnt];
    private int streamCnt = 0;

    MSoundPool(Context p_appContext, Field[] p_fields) {

        appContext = p_appContext;

        // The pool's stream limit equals the size of the streamIds ring.
        soundPool = new SoundPool(soundPoolStreamCnt, AudioManager.STREAM_MUSIC, 0); // 0 quality
        soundPoolMap = new HashMap<Integer, Integer>();

        int resId;
        String fname;
        Integer soundId;

        String packageName = appContext.getPackageName();
        Log.d(TAG, "MSound(" + appContext + ") p_fields:" + p_fields + " length:" + p_fields.length);

        for (int i = 0; i < p_fields.length; i++) {
            try {
                fname = p_fields[i].getName();
                resId = appContext.getResources().getIdentifier(fname, "raw", packageName);
                // getIdentifier returns 0 when no raw resource has that name.
                if (resId <= 0) { Log.e(TAG, " Resource id not found for " + fname ); }
                else {
                    if (fname.startsWith("sound_")) {
                        soundId = soundPool.load(appContext, resId, 1);
                        soundPoolMap.put(resId, soundId);
                    }
                }
            } catch (Exception e) {
                // A failure for one field is printed and the loop goes on with the next field.
                e.printStackTrace();
            }

        }
        Log.d(TAG, "MSound(" + appContext + ") soundPoolMap:" + soundPoolMap);
    }

    public void playSound(int p_resId) {

        AudioManager mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both channels get this ratio; current 5 of maximum 15 plays at about 0.33.
        float volume = streamVolumeCurrent / streamVolumeMax;//max = 1, min = 0

        Integer soundId = soundPoolMap.get(p_resId);

        Log.d(TAG, "playSound(" + p_resId + ") soundId:" + soundId + " soundPool:" + soundPool);

        if (soundPool == null ) { Log.e(TAG, "playSound(" + p_resId + ") soundPool:" + soundPool); } else {
            // A resource id that was never loaded, such as a name without the sound_ prefix, plays
            // nothing.
            if ((soundId != null) && (soundPool != null)) {
                // Priority 1, no loop, normal rate; the modulo wraps the index, so the fifth play
                // overwrites the id in slot 0.
                streamIds[streamCnt++ % soundPoolStreamCnt] = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
            }
        }
    }

    public void stopAll() {

        if (soundPool == null ) { Log.e(TAG, "stopAll() soundPool:" + soundPool); } else {
            // stop() takes the stream ids that play() returned.
            for (int i = 0; i < soundPoolStreamCnt; i++) { soundPool.stop(streamIds[i]); }
        }
    }

    public void close() {
        if (soundPool == null ) { Log.e(TAG, "close() soundPool:" + soundPool); } else {
            stopAll();
            soundPool.release();
            // Later calls find null and only log an error.
            soundPool = null;
        }
    }
}
