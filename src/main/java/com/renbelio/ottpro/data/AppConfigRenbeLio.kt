package com.renbelio.ottpro.data

import android.content.Context
import com.renbelio.ottpro.ui.login.RemoteActivation

/** Process-wide settings: the panel from assets/config.json and the list server of the session. */
object AppConfigRenbeLio {
    /** Sent to the panel as X-Master-Token; each rebrand's build provisions its own. */
    const val SECURITY_TOKEN = ""

    @Volatile var activeDns: String = ""
    @Volatile var panelUrl: String = ""
    @Volatile var appToken: String = ""
    @Volatile var youtubeUrl: String = ""

    /** Reads panel_url, app_token and youtube_url once; a missing or broken config leaves them empty. */
    fun load(context: Context) {
        if (panelUrl.isNotEmpty()) return
        runCatching {
            val json = RemoteActivation.config(context)
            appToken = json.optString("app_token")
            youtubeUrl = json.optString("youtube_url").trimEnd('/')
            panelUrl = json.optString("panel_url").trimEnd('/')
        }
    }
}
