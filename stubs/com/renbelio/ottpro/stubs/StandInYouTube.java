/*
 * Stand-in for YouTube, answering from stubs/youtube.json (channels, videos, playlists and albums):
 * - over https on a free local port, the site that the NewPipe Extractor stand-in reads
 *   (search, playlist, channel and watch pages as JSON) with stubs/sample.wav as every video's
 *   audio; start() points newpipe.youtube.url at it and trusts its self-signed certificate,
 *   made once with the JDK's keytool in target/ (start it inside a running Robolectric test, so
 *   that its TLS uses the same security providers as the app's client);
 * - search(q), the YouTube screen's search that the panel stand-in serves at /youtube/search.
 * A search finds the entries whose title and channel name hold every word of the query, ignoring
 * case and accents.
 */
package com.renbelio.ottpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInYouTube {
    static final String SITE = "https://music.youtube.com", PASSWORD = "stand-in";
    static final int PAGE = 10;
    static JsonObject data;
    private static HttpsServer site;

    static synchronized void start() throws Exception {
        if (site != null) return;
        data = StandInServers.read("stubs/youtube.json");
        Path store = Paths.get("target", "stand-in-site.p12").toAbsolutePath();
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        byte[] sample = Files.readAllBytes(Paths.get("stubs/sample.wav"));
        site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        String self = "https://localhost:" + site.getAddress().getPort();
        site.createContext("/search", ex -> {
            Map<String, String> q = StandInServers.query(ex.getRequestURI());
            String query = q.getOrDefault("q", ""), filter = q.getOrDefault("filter", "music_songs");
            JsonArray found = new JsonArray();
            if (filter.equals("music_artists")) {
                for (JsonElement c : data.getAsJsonArray("channels"))
                    if (matches(query, name(c))) found.add(channel(c.getAsJsonObject()));
            } else if (filter.equals("music_albums") || filter.equals("music_playlists")) {
                for (JsonElement p : data.getAsJsonArray("playlists")) {
                    JsonObject o = p.getAsJsonObject();
                    if (filter.equals("music_" + o.get("kind").getAsString() + "s") && matches(query, o.get("title").getAsString() + " " + channelName(o)))
                        found.add(playlist(o));
                }
            } else {
                for (JsonObject v : videos(query)) found.add(stream(v));
            }
            page(ex, found, new JsonObject(), SITE + "/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&filter=" + filter);
        });
        site.createContext("/playlist", ex -> {
            String id = StandInServers.query(ex.getRequestURI()).getOrDefault("list", "");
            JsonObject list = find("playlists", id);
            if (list == null) { StandInServers.send(ex, 404, new JsonObject()); return; }
            JsonArray items = new JsonArray();
            for (JsonElement v : list.getAsJsonArray("videos")) items.add(stream(find("videos", v.getAsString())));
            JsonObject head = new JsonObject();
            head.addProperty("name", list.get("title").getAsString()); head.addProperty("uploader", channelName(list));
            head.add("thumbnails", new JsonArray());
            page(ex, items, head, SITE + "/playlist?list=" + id);
        });
        site.createContext("/channel/", ex -> {
            JsonObject c = find("channels", ex.getRequestURI().getPath().substring("/channel/".length()));
            if (c == null) { StandInServers.send(ex, 404, new JsonObject()); return; }
            JsonObject out = new JsonObject(); out.addProperty("name", name(c)); out.add("avatars", new JsonArray());
            StandInServers.send(ex, 200, out);
        });
        site.createContext("/watch", ex -> {
            JsonObject v = find("videos", StandInServers.query(ex.getRequestURI()).getOrDefault("v", ""));
            if (v == null) { StandInServers.send(ex, 404, new JsonObject()); return; }
            JsonObject out = new JsonObject(), audio = new JsonObject(); JsonArray streams = new JsonArray();
            // Each watch page lists just one audio stream at a fixed bitrate of 128000, where
            // YouTube offers several audio formats per video.
            audio.addProperty("url", self + "/audio/" + v.get("id").getAsString() + ".wav"); audio.addProperty("bitrate", 128000);
            streams.add(audio); out.addProperty("name", v.get("title").getAsString()); out.add("audio", streams);
            StandInServers.send(ex, 200, out);
        });
        site.createContext("/audio/", ex -> {
            String file = ex.getRequestURI().getPath().substring("/audio/".length());
            boolean known = file.endsWith(".wav") && find("videos", file.substring(0, file.length() - 4)) != null;
            StandInServers.send(ex, "audio/wav", known ? sample : null);
        });
        site.start();
        System.setProperty("newpipe.youtube.url", self);
    }

    /** The YouTube screen's search answer: {"items": [{id, title, channel, channel_id, thumbnail, duration}]}. */
    static JsonObject search(String query) {
        JsonArray items = new JsonArray();
        for (JsonObject v : videos(query)) {
            JsonObject item = new JsonObject();
            int seconds = v.get("seconds").getAsInt();
            item.addProperty("id", v.get("id").getAsString()); item.addProperty("title", v.get("title").getAsString());
            item.addProperty("channel", channelName(v)); item.addProperty("channel_id", v.get("channel").getAsString());
            // Thumbnails are always empty here, as are the avatars and thumbnails on channel,
            // playlist and list entries, unlike YouTube, whose results carry images.
            item.addProperty("thumbnail", ""); item.addProperty("duration", seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60));
            items.add(item);
        }
        JsonObject out = new JsonObject(); out.add("items", items); return out;
    }

    /** The videos whose title and channel name match the query. */
    static List<JsonObject> videos(String query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("videos"))
            if (matches(query, e.getAsJsonObject().get("title").getAsString() + " " + channelName(e.getAsJsonObject()))) found.add(e.getAsJsonObject());
        return found;
    }

    /** One page of PAGE items with the address of the next one, if any. */
    static void page(HttpExchange ex, JsonArray all, JsonObject out, String address) throws IOException {
        int page = Math.max(1, Integer.parseInt(StandInServers.query(ex.getRequestURI()).getOrDefault("page", "1")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) items.add(all.get(i));
        out.add("items", items);
        if (page * PAGE < all.size()) out.addProperty("next", address + "&page=" + (page + 1));
        StandInServers.send(ex, 200, out);
    }

    static boolean matches(String query, String text) {
        String hay = plain(text);
        for (String word : plain(query).split("\\s+")) if (!hay.contains(word)) return false;
        return true;
    }

    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static JsonObject find(String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    static String name(JsonElement channel) { return channel.getAsJsonObject().get("name").getAsString(); }

    static String channelName(JsonObject entry) { return name(find("channels", entry.get("channel").getAsString())); }

    static JsonObject item(String type, String url, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type); o.addProperty("url", url); o.addProperty("name", name); o.add("thumbnails", new JsonArray());
        return o;
    }

    static JsonObject stream(JsonObject v) {
        JsonObject o = item("stream", SITE + "/watch?v=" + v.get("id").getAsString(), v.get("title").getAsString());
        o.addProperty("uploader", channelName(v)); o.addProperty("duration", v.get("seconds").getAsLong());
        return o;
    }

    static JsonObject playlist(JsonObject p) {
        JsonObject o = item("playlist", SITE + "/playlist?list=" + p.get("id").getAsString(), p.get("title").getAsString());
        o.addProperty("uploader", channelName(p));
        return o;
    }

    static JsonObject channel(JsonObject c) { return item("channel", SITE + "/channel/" + c.get("id").getAsString(), name(c)); }
}
