/*
 * Keeps per-title playback progress and reads watch history from the "ottpro_session" preferences.
 * All progress is one JSON object string under PROGRESS, keyed by key(intent). save rewrites the
 * whole string, and clear can drop history, progress and favorites and bump a generation counter.
 * Unparsable stored JSON reads as empty.
 */
package com.renbelio.ottpro.perf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchStore {
    static final String PROGRESS = "watch_progress_v1";
    static final String GENERATION = "watch_clear_generation";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE);
    }
    static JSONObject object(String value) {
        try { return new JSONObject(value); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    static JSONArray history(Context context) {
        try { return new JSONArray(prefs(context).getString("watch_history", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }
    /**
     * An intent with extra_series true and stream id 42 gives "series:42"; a missing id gives
     * "vod:0" or "series:0".
     */
    static String key(Intent intent) {
        return (intent.getBooleanExtra("extra_series", false) ? "series:" : "vod:")
                + intent.getIntExtra("extra_stream_id", 0);
    }

    public static JSONObject progress(Context context, Intent intent) {
        JSONObject value = object(prefs(context).getString(PROGRESS, "{}")).optJSONObject(key(intent));
        return value == null ? new JSONObject() : value;
    }

    /**
     * Synchronized with clear so the whole-object read-modify-write here does not lose entries to
     * the other. Negative positions are ignored and negative durations stored as 0.
     */
    public static synchronized void save(Context context, Intent intent, long position,
                                         long duration, boolean ended) {
        if (position < 0) return;
        try {
        JSONObject all = object(prefs(context).getString(PROGRESS, "{}"));
        JSONObject value = new JSONObject();
        value.put("position", position);
        value.put("duration", Math.max(0L, duration));
        value.put("ended", ended);
        value.put("parent", intent.getIntExtra("watch_parent_id",
                intent.getIntExtra("extra_stream_id", 0)));
        value.put("updated", System.currentTimeMillis());
        all.put(key(intent), value);
        prefs(context).edit().putString(PROGRESS, all.toString()).commit();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Collects the ids of history entries of the given type. */
    public static Set<Integer> watched(Context context, String kind) {
        Set<Integer> ids = new HashSet<>();
        JSONArray history = history(context);
        for (int index = 0; index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            // Non-object entries and entries of another type are skipped, and a missing id is
            // added as 0.
            if (item != null && kind.equals(item.optString("type")))
                ids.add(item.optInt("id"));
        }
        return ids;
    }

    public static synchronized void clear(Context context, boolean watched, boolean favorites) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (watched) {
            editor.remove("watch_history")
                    .remove(PROGRESS)
                    .putLong(GENERATION, preferences.getLong(GENERATION, 0) + 1);
        }
        if (favorites) editor.remove("favorites").remove("retro_favorite_games_v1");
        editor.commit();
    }
}
