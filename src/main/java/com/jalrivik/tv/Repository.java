/*
 * Holds fixed local settings: the constants "local" and "music", a private preferences store, and
 * a config object with music_enabled set; a JSONException during setup becomes an
 * IllegalStateException.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class Repository {
    final String panelBase, session;
    final SharedPreferences prefs;
    final JSONObject config = new JSONObject();
    Repository(Context context) { panelBase = "local"; session = "music"; prefs = context.getSharedPreferences("ottplayer_music", Context.MODE_PRIVATE); try { config.put("music_enabled", "1"); } catch (JSONException error) { throw new IllegalStateException(error); } }
}
