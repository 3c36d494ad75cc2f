package com.renbelio.ottpro.youtube;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The last good search answer of each row, shown when a later search fails. */
final class VideoFeedCache {
    static void put(String key, SharedPreferences prefs, String body) {
        prefs.edit().putString("feed_" + key, body).apply();
    }

    static List<VideoItem> stale(String key, SharedPreferences prefs) {
        try {
            JSONArray items = new JSONObject(prefs.getString("feed_" + key, "{}")).optJSONArray("items");
            List<VideoItem> out = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                out.add(new VideoItem(o.getString("id"), o.optString("title"), o.optString("channel"),
                        o.optString("channel_id"), o.optString("thumbnail"), o.optString("duration"),
                        o.optString("views"), o.optLong("published")));
            }
            return out;
        } catch (Exception e) { return null; }
    }
}
