/*
 * Holds the music feature's availability and the URL rules around it. The constructor decides
 * availability from the music_enabled flag. Static helpers validate URLs, compare origins and
 * filter artwork hosts, while the instance methods build and verify API URLs under base.
 */
package com.jalrivik.tv;

import java.io.IOException;

import okhttp3.HttpUrl;

import org.json.JSONObject;

final class MusicConfig {
    final HttpUrl base; final HttpUrl auth; final boolean signed; final String problem;
    MusicConfig(JSONObject json, String ignoredUrl, boolean ignoredDebug) {
        base = null; auth = null; signed = false;
        // Only the exact string "1" enables music; a missing key defaults to "0".
        problem = "1".equals(json.optString("music_enabled", "0")) ? ""
                : "Músicas indisponíveis no momento. Fale com o suporte.";
    }
    /**
     * Strips every trailing slash, so "a//" becomes "a".
     */
    static String trim(String s) { while (s.endsWith("/")) s = s.substring(0, s.length() - 1); return s; }
    static HttpUrl clean(String raw, boolean debug) {
        // Rejects unparseable URLs and any with user info, a query or a fragment; plain http
        // passes only in debug mode on a loopback host.
        HttpUrl u = HttpUrl.parse(raw); if (u == null || !u.username().isEmpty() || !u.password().isEmpty() ||
                u.query() != null || u.fragment() != null) return null;
        boolean loop = u.host().equals("127.0.0.1") || u.host().equals("localhost") || u.host().equals("::1");
        return u.isHttps() || (debug && loop && u.scheme().equals("http")) ? u : null;
    }
    static boolean sameOrigin(HttpUrl a, HttpUrl b) {
        return a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
    }
    boolean available() { return problem.isEmpty(); }
    HttpUrl endpoint(String path) {
        if (!available() || base == null) throw new IllegalStateException("Música não configurada");
        return base.newBuilder().addPathSegment("api").addPathSegments(path).build();
    }
    boolean backend(HttpUrl url) {
        // The path must start with the base path plus "api/", so a base path of "/" requires
        // "/api/".
        return base != null && sameOrigin(base, url) && url.encodedPath().startsWith(base.encodedPath() + "api/")
                && url.username().isEmpty() && url.password().isEmpty() && url.fragment() == null;
    }
    HttpUrl audio(String candidate, String videoId) throws IOException {
        HttpUrl exact = endpoint("youtube/audio/" + videoId);
        // A leading "/api/" is made relative so it resolves under the base path rather than at the
        // host root; the result must equal the exact audio endpoint for the id.
        HttpUrl resolved = candidate.startsWith("/api/") ? base.resolve(candidate.substring(1))
                : base.resolve(candidate);
        if (resolved == null || !resolved.equals(exact))
            throw new IOException("Endereço de áudio não autorizado pelo serviço.");
        return resolved;
    }

    static String artwork(String raw) {
        // Only URLs that pass clean and point at one of four fixed image hosts are kept; anything
        // else gives the empty string.
        HttpUrl url = clean(raw, false); if (url == null) return "";
        String h = url.host();
        return h.equals("yt3.googleusercontent.com") || h.equals("lh3.googleusercontent.com") ||
                h.equals("yt3.ggpht.com") || h.equals("i.ytimg.com") ? url.toString() : "";
    }
}
