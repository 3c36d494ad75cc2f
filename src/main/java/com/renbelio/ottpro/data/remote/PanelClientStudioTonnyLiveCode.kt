/*
 * Blocking HTTP calls to the panel at AppConfigRenbeLio.panelUrl, each built by request with the
 * app and master token headers and read by json into a JSONObject. fetchBootstrap and
 * registerDevice move that blocking call to Dispatchers.IO for coroutine callers, while matches
 * blocks the thread that calls it. AppConfigRenbeLio.load must have filled panelUrl first, since
 * each path is appended to it. A non-2xx status becomes an IOException, and a body that is not a
 * JSON object makes the JSONObject constructor throw.
 */
package com.renbelio.ottpro.data.remote

import com.renbelio.ottpro.data.AppConfigRenbeLio
import com.renbelio.ottpro.ui.home.MatchChannel
import com.renbelio.ottpro.ui.home.MatchItem
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** What the panel gives every device before login. */
data class PanelBootstrap(val dnsList: List<String>, val wallpaperUrl: String, val logoUrl: String)

/** The rebrand panel named by assets/config.json (loaded through SessionPrefs). */
object PanelClientStudioTonnyLiveCode {
    /**
     * One shared client for every call, allowing 8 seconds to connect and 10 seconds per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun request(path: String) = Request.Builder()
        .url(AppConfigRenbeLio.panelUrl + path)
        .header("X-App-Token", AppConfigRenbeLio.appToken)
        .header("X-Master-Token", AppConfigRenbeLio.SECURITY_TOKEN)

    /**
     * use closes the response on every path; an empty body becomes empty text, which JSONObject
     * rejects with JSONException.
     */
    private fun json(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Painel respondeu HTTP ${response.code}")
        JSONObject(response.body?.string().orEmpty())
    }

    suspend fun fetchBootstrap(): PanelBootstrap = withContext(Dispatchers.IO) {
        val body = json(request("/api/bootstrap.php").get().build())
        val dns = body.optJSONArray("dns")
        // A missing dns array gives an empty list, so the !! runs only when the array exists.
        PanelBootstrap(
            dnsList = (0 until (dns?.length() ?: 0)).map { dns!!.getString(it) },
            wallpaperUrl = body.optString("wallpaper_url"),
            logoUrl = body.optString("logo_url")
        )
    }

    /** Tells the panel this device is in use; true when the panel accepted it. */
    suspend fun registerDevice(hash: String): Boolean = withContext(Dispatchers.IO) {
        // A reply without "ok" reads as false, the same as a refusal.
        json(request("/api/register-device.php").post(FormBody.Builder().add("device", hash).build()).build())
            .optBoolean("ok")
    }

    /** The match agenda of the home; blocking, for a worker thread. */
    @JvmStatic
    fun matches(): List<MatchItem> {
        // A reply without a matches array gives an empty list, while a non-object entry makes
        // getJSONObject throw and fails the whole agenda.
        val list = json(request("/api/matches.php").get().build()).optJSONArray("matches") ?: return emptyList()
        return (0 until list.length()).map { i ->
            val m = list.getJSONObject(i)
            val channels = m.optJSONArray("channels")
            // Missing fields become empty text, and a match without channels gets an empty channel
            // list.
            MatchItem(
                m.optString("home"), m.optString("away"), m.optString("time"), m.optString("status"),
                m.optString("score_home"), m.optString("score_away"),
                (0 until (channels?.length() ?: 0)).map { MatchChannel(channels!!.getString(it)) },
                m.optString("home_logo"), m.optString("away_logo")
            )
        }
    }
}
