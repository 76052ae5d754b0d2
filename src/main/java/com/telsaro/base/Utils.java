/*
 * Static helpers that build JSON from alternating keys and values, convert between maps and JSON,
 * and start a MediaPlayer preparing from an asset descriptor; errors are logged rather than
 * thrown.
 */
package com.telsaro.base;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * E.g. jsonOf("code", "a", "count", 2) gives {"code":"a","count":2}.
     */
    public static JSONObject jsonOf(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Stops at the last full pair, so an odd count drops the trailing key: four arguments
            // give two entries, three give one.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "jsonOf", e);
        }
        return json;
    }

    public static JSONObject convertMapToJson(Map map) {
        return new JSONObject(map);
    }

    /**
     * Every value comes back as its string form.
     */
    public static Map<String, String> convertJsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns nested objects and arrays into their JSON text.
            map.put(key, json.optString(key));
        }
        return map;
    }

    public static void preparePlayer(MediaPlayer player, AssetFileDescriptor afd) {
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Preparation is asynchronous, so readiness arrives through the listener the caller
            // set beforehand; an earlier exception skips this call and leaves the player
            // unprepared.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "preparePlayer", e);
        }
    }
}
