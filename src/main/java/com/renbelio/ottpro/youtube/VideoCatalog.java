/*
 * Searches videos on the YouTube search service named by youtube_url in assets/config.json
 * (GET {youtube_url}/search?q=...) and keeps each good answer for VideoFeedCache.
 */
package com.renbelio.ottpro.youtube;

import android.content.SharedPreferences;
import android.net.Uri;

import com.renbelio.ottpro.data.AppConfigRenbeLio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The prefs given here are where each successful answer is cached.
 */
final class VideoCatalog {
    private final SharedPreferences prefs;

    VideoCatalog(SharedPreferences prefs) { this.prefs = prefs; }

    List<VideoItem> search(String query) throws Exception {
        String base = AppConfigRenbeLio.INSTANCE.getYoutubeUrl();
        // An empty youtube_url fails before any connection is opened.
        if (base.isEmpty()) throw new IOException("YouTube não configurado.");
        // Uri.encode percent-encodes the query, so spaces or "&" cannot split it into other
        // parameters.
        HttpURLConnection h = (HttpURLConnection) new URL(base + "/search?q=" + Uri.encode(query)).openConnection();
        h.setConnectTimeout(10_000); h.setReadTimeout(15_000);
        try {
            if (h.getResponseCode() != 200) throw new IOException("YouTube respondeu HTTP " + h.getResponseCode() + ".");
            // The body is capped at 1 MiB (1024 × 1024 bytes).
            String body = new String(read(h.getInputStream(), 1024 * 1024), "UTF-8");
            // Parsing comes before caching, so a body that fails to parse throws and never
            // replaces the stored copy that stale falls back on.
            List<VideoItem> out = VideoFeedCache.parse(body);
            VideoFeedCache.put("public:" + query, prefs, body);
            return out;
        } finally { h.disconnect(); }
    }

    /** Reads the whole stream, failing once it passes limit bytes. */
    static byte[] read(InputStream in, int limit) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            // The limit is checked after each chunk, so with the 8192-byte buffer a stream can
            // read up to limit + 8191 bytes before it fails.
            while ((n = s.read(b)) > 0) { out.write(b, 0, n); if (out.size() > limit) throw new IOException("Resposta grande demais."); }
            return out.toByteArray();
        }
    }
}
