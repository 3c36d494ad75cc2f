/*
 * Saves each search answer's raw JSON in SharedPreferences under "feed_" plus the row key, and
 * turns bodies into VideoItem lists. put stores the unparsed text, so stale rebuilds the items
 * through the same parse as a live answer.
 */
package com.renbelio.ottpro.youtube;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The last good search answer of each row, shown when a later search fails. */
final class VideoFeedCache {
    static void put(String key, SharedPreferences prefs, String body) {
        prefs.edit().putString("feed_" + key, body).apply();
    }

    static List<VideoItem> stale(String key, SharedPreferences prefs) {
        // With nothing stored, "{}" parses to an empty list. Only a stored body that fails to
        // parse returns null.
        try { return parse(prefs.getString("feed_" + key, "{}")); } catch (Exception e) { return null; }
    }

    /** The videos of a search answer, {"items": [...]}. */
    static List<VideoItem> parse(String body) throws JSONException {
        JSONArray items = new JSONObject(body).optJSONArray("items");
        List<VideoItem> out = new ArrayList<>();
        // A missing items array gives an empty list. An entry without an id throws, which fails
        // the whole parse.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            out.add(new VideoItem(o.getString("id"), o.optString("title"), o.optString("channel"),
                    o.optString("channel_id"), o.optString("thumbnail"), o.optString("duration"),
                    o.optString("views"), o.optLong("published")));
        }
        return out;
    }
}
