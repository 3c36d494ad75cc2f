/*
 * Stand-ins for the two servers the app talks to, started by the tests and by StartApp:
 * an Xtream-style IPTV server (player_api.php) answering from stubs/iptv.json on a free local
 * port (stubs/sample.wav stands for every live stream of an account), and the rebrand panel
 * answering from stubs/panel.json on the port of assets/config.json (team crests are all
 * stubs/crest.png), with the YouTube screen's search of StandInYouTube at /youtube/search;
 * StandInYouTube's site starts with them.
 * The panel's device activation and trial are licence checks: this stand-in always refuses them.
 */
package com.renbelio.ottpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class StandInServers {
    private static HttpServer iptv, panel;
    public static String iptvUrl;

    public static synchronized void start() throws Exception {
        if (iptv != null) return;
        StandInYouTube.start();
        JsonObject data = read("stubs/iptv.json");
        iptv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iptv.createContext("/player_api.php", ex -> send(ex, 200, playerApi(data, query(ex.getRequestURI()))));
        // /live/user/pass/id.ts: the stream of a live channel of that account, a short sample file.
        byte[] sample = Files.readAllBytes(Paths.get("stubs/sample.wav"));
        iptv.createContext("/live/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/");
            Map<String, String> q = new HashMap<>();
            if (p.length == 5) { q.put("username", p[2]); q.put("password", p[3]); q.put("action", "get_live_streams"); }
            boolean found = false;
            if (p.length == 5 && playerApi(data, q).has("list"))
                for (JsonElement e : playerApi(data, q).getAsJsonArray("list"))
                    found |= p[4].equals(e.getAsJsonObject().get("stream_id").getAsString() + ".ts");
            send(ex, null, found ? sample : null);
        });
        iptv.start();
        iptvUrl = "http://localhost:" + iptv.getAddress().getPort() + "/";

        JsonObject settings = read("stubs/panel.json");
        String panelUrl = read("src/main/assets/config.json").get("panel_url").getAsString();
        panel = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(panelUrl).getPort()), 0);
        panel.createContext("/api/bootstrap.php", ex -> {
            JsonObject out = new JsonObject();
            JsonArray dns = new JsonArray();
            for (JsonElement d : settings.getAsJsonArray("dns")) dns.add(d.getAsString().replace("{iptv}", iptvUrl));
            out.add("dns", dns);
            out.add("wallpaper_url", settings.get("wallpaper_url"));
            out.add("logo_url", settings.get("logo_url"));
            send(ex, 200, out);
        });
        panel.createContext("/api/register-device.php", ex -> {
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true); send(ex, 200, ok);
        });
        panel.createContext("/api/matches.php", ex -> {
            JsonObject out = new JsonObject();
            out.add("matches", JsonParser.parseString(settings.get("matches").toString().replace("{panel}", panelUrl)));
            send(ex, 200, out);
        });
        // Every crest is the same placeholder, stubs/crest.png.
        byte[] crest = Files.readAllBytes(Paths.get("stubs/crest.png"));
        panel.createContext("/crests/", ex -> send(ex, "image/png", crest));
        panel.createContext("/youtube/search", ex -> send(ex, 200, StandInYouTube.search(query(ex.getRequestURI()).getOrDefault("q", ""))));
        for (String refused : new String[]{"/api/device-activation.php", "/api/trial.php"}) {
            panel.createContext(refused, ex -> {
                JsonObject no = new JsonObject(); no.addProperty("ok", false); send(ex, 403, no);
            });
        }
        panel.start();
    }

    /** user_info for the account, and the list an action asks for, filtered by category_id. */
    static JsonObject playerApi(JsonObject data, Map<String, String> q) {
        JsonObject out = new JsonObject(), info = new JsonObject();
        JsonObject account = null;
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("username").getAsString().equals(q.get("username"))
                    && o.get("password").getAsString().equals(q.get("password"))) account = o;
        }
        info.addProperty("auth", account == null ? 0 : 1);
        if (account == null) { out.add("user_info", info); return out; }
        info.addProperty("username", account.get("username").getAsString());
        info.add("status", account.get("status"));
        info.add("exp_date", account.get("exp_date"));
        String action = q.get("action");
        if (action == null || !"Active".equals(account.get("status").getAsString())) { out.add("user_info", info); return out; }
        String list = action.replaceFirst("^get_", "");
        JsonArray items = data.has(list) ? data.getAsJsonArray(list) : new JsonArray(), result = new JsonArray();
        for (JsonElement e : items) {
            String cat = q.get("category_id");
            if (cat == null || cat.equals(e.getAsJsonObject().get("category_id").getAsString())) result.add(e);
        }
        JsonObject wrap = new JsonObject(); wrap.add("list", result);
        return wrap;
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A file's bytes with their content type (none when null), or 404 when there is no file. */
    static void send(HttpExchange ex, String type, byte[] file) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
        try (OutputStream o = ex.getResponseBody()) { if (file != null) o.write(file); }
    }

    static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] b = (body.has("list") ? body.get("list").toString() : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
