package com.renbelio.ottpro.data

import android.content.Context
import com.renbelio.ottpro.data.remote.PanelBootstrap

/** The logged-in account in the ottpro_session preferences, plus the panel's settings. */
class SessionPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE)

    init {
        AppConfigRenbeLio.load(context)
        // A saved login keeps its list server across process restarts.
        if (AppConfigRenbeLio.activeDns.isEmpty() && isLoggedIn()) AppConfigRenbeLio.activeDns = serverUrl
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean("logged_in", false)

    val username: String get() = prefs.getString("username", "").orEmpty()
    val password: String get() = prefs.getString("password", "").orEmpty()
    val serverUrl: String get() = prefs.getString("server_url", "").orEmpty()
    val wallpaperUrl: String get() = prefs.getString("wallpaper_url", "").orEmpty()

    /** The list servers offered by the panel, tried in this order at login. */
    fun getDnsList(): List<String> =
        prefs.getString("dns_list", "").orEmpty().split('\n').filter { it.isNotBlank() }

    fun applyPanel(bootstrap: PanelBootstrap) {
        prefs.edit()
            .putString("dns_list", bootstrap.dnsList.joinToString("\n"))
            .putString("wallpaper_url", bootstrap.wallpaperUrl)
            .apply()
    }

    /** Adds or removes a favourite of a kind ("live", "vod", "series"); true when it was added. */
    fun toggleFavorite(kind: String, id: Int): Boolean {
        val key = "favorites_$kind"
        val ids = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        val added = ids.add(id.toString())
        if (!added) ids.remove(id.toString())
        prefs.edit().putStringSet(key, ids).apply()
        return added
    }

    companion object {
        private val ADULT = Regex("""(?i)(\badult|\bxxx\b|\+\s?18|\b18\s?\+|\bporn|\bsexy?\b|\berotic)""")

        /** Category or title names that the catalogue and search leave out. */
        fun isAdult(name: String?): Boolean = name != null && ADULT.containsMatchIn(name)
    }
}
