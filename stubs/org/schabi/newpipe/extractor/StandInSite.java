/*
 * Part of the NewPipe Extractor stand-in. Every YouTube address the extractors are given is read
 * from the host named by the system property newpipe.youtube.url (default https://localhost:18443),
 * keeping its path and query, through the Downloader handed to NewPipe.init. The answers are JSON.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class StandInSite {
    private StandInSite() {}

    /** The answer for a YouTube address, read from the configured host. */
    public static JSONObject read(String youtubeUrl) throws IOException {
        URI uri = URI.create(youtubeUrl);
        String base = System.getProperty("newpipe.youtube.url", "https://localhost:18443");
        String url = base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        Response response = NewPipe.getDownloader().get(url);
        if (response.responseCode() != 200)
            throw new IOException("HTTP " + response.responseCode() + " for " + youtubeUrl);
        try { return new JSONObject(response.responseBody()); }
        catch (JSONException e) { throw new IOException("Invalid answer for " + youtubeUrl, e); }
    }

    public static List<Image> images(JSONArray array) {
        List<Image> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) out.add(new Image(o.optString("url"), o.optInt("width")));
        }
        return out;
    }

    /** Items of type stream, playlist or channel; others are skipped. */
    @SuppressWarnings("unchecked")
    public static <T extends InfoItem> List<T> items(JSONArray array) {
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type"), name = o.optString("name"), url = o.optString("url");
            List<Image> thumbnails = images(o.optJSONArray("thumbnails"));
            if (type.equals("stream")) out.add(new StreamInfoItem(url, name, thumbnails, o.optString("uploader"), o.optLong("duration", -1)));
            else if (type.equals("playlist")) out.add(new PlaylistInfoItem(url, name, thumbnails, o.optString("uploader")));
            else if (type.equals("channel")) out.add(new ChannelInfoItem(url, name, thumbnails));
        }
        return (List<T>) Collections.unmodifiableList(out);
    }

    public static Page next(JSONObject answer) {
        String next = answer.optString("next", "");
        return next.isEmpty() ? null : new Page(next);
    }
}
