/*
 * Holds the music data models and parses them from JSON and writes them back. The static helpers
 * check identifiers against fixed patterns and read string fields so that a JSON null turns into a
 * fallback. Tracks are normalized once, in the constructor. Album.full rebuilds an album from a
 * response and orders its items by the album's id list. Album.json writes the same shape that
 * full() checks.
 */
package com.jalrivik.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicModels {
    /**
     * Caps how many array entries tracks() examines and how many ids an album accepted by full()
     * may list.
     */
    static final int MAX_TRACKS = 1000;

    /**
     * Accepts exactly 11 characters, each a letter, digit, underscore or hyphen; null is rejected.
     */
    static boolean trackId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{11}");
    }

    /**
     * Needs one of three literal prefixes followed by 4 to 150 id characters, so the shortest
     * match is "PL" plus 4 characters.
     */
    static boolean albumId(String value) {
        return value != null
            && value.matches("(?:MPRE|OLAK5uy_|PL)[A-Za-z0-9_-]{4,150}");
    }

    /**
     * optString renders a JSON null as the text null, so that value is replaced by the fallback
     * like a missing field.
     */
    static String string(JSONObject object, String name, String fallback) {
        String value = object.optString(name, fallback);
        return "null".equals(value) ? fallback : value;
    }

    /**
     * Returns a new mutable list, which is empty for a null array. Only the first MAX_TRACKS
     * indices are examined and non-object entries are skipped, so the result can be shorter than
     * the array.
     */
    static List<Track> tracks(JSONArray array) {
        ArrayList<Track> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int index = 0; index < Math.min(array.length(), MAX_TRACKS); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                result.add(Track.parse(item));
            }
        }
        return result;
    }

    /**
     * Immutable track record whose constructor enforces the ranges below, whether it is built by
     * parse() or directly.
     */
    static final class Track {
        final String id;
        final String name;
        final String artist;
        final String cover;
        final String albumId;
        final String albumName;
        final long duration;
        final boolean unavailable;
        final int number;

        Track(
            String id,
            String name,
            String artist,
            String cover,
            String albumId,
            String albumName,
            long duration,
            boolean unavailable,
            int number
        ) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.cover = cover;
            this.albumId = albumId;
            this.albumName = albumName;
            // Duration is kept in seconds between 0 and 86,400: -5 becomes 0 and 100,000 becomes
            // 86,400.
            this.duration = Math.max(0L, Math.min(duration, 86_400L));
            // A track whose id fails trackId() is always unavailable, even if the input said
            // otherwise.
            this.unavailable = unavailable || !trackId(id);
            this.number = Math.max(0, number);
        }

        /**
         * Missing fields take the defaults shown. A missing or non-object "album" leaves both
         * album fields empty.
         */
        static Track parse(JSONObject object) {
            JSONObject album = object.optJSONObject("album");
            return new Track(
                string(object, "id", ""),
                string(object, "name", "Sem título"),
                string(object, "artist", "Artista não informado"),
                string(object, "cover", ""),
                album == null ? "" : string(album, "id", ""),
                album == null ? "" : string(album, "name", ""),
                object.optLong("duration", 0L),
                object.optBoolean("unavailable", false),
                object.optInt("trackNumber", 0)
            );
        }

        /**
         * Writes the same keys parse() reads, including the nested album object, so parse(json())
         * yields an equal track. The values are already normalized, so the round trip is stable.
         */
        JSONObject json() {
            try {
                return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("artist", artist)
                    .put("cover", cover)
                    .put("duration", duration)
                    .put("unavailable", unavailable)
                    .put("trackNumber", number)
                    .put("album", new JSONObject().put("id", albumId).put("name", albumName));
            } catch (JSONException error) {
                // Rethrown unchecked so callers need no checked-exception handling.
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Album header plus an ordered, read-only track list. The loaded flag tells whether the list
     * came from full().
     */
    static final class Album {
        final String id;
        final String name;
        final String artist;
        final String cover;
        final String year;
        final boolean loaded;
        final List<Track> tracks;

        Album(JSONObject object, boolean loaded, List<Track> tracks) {
            this.id = string(object, "id", "");
            this.name = string(object, "name", "Álbum");
            this.artist = string(object, "artist", "Artista não informado");
            this.cover = string(object, "cover", "");
            this.year = string(object, "year", "");
            this.loaded = loaded;
            // Copies the caller's list before wrapping it, so later changes to that list do not
            // reach the album.
            this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
        }

        /**
         * Header-only album with loaded false and no tracks.
         */
        static Album summary(JSONObject object) {
            return new Album(object, false, Collections.emptyList());
        }

        /**
         * Rejects the response with an IOException unless it has a valid album id, loaded true,
         * and between 1 and MAX_TRACKS ids. trackCount and the items array must both match that id
         * count.
         */
        static Album full(JSONObject response) throws IOException {
            JSONObject object = response.optJSONObject("album");
            JSONArray itemsJson = response.optJSONArray("items");
            JSONArray ids = object == null ? null : object.optJSONArray("trackIds");
            if (object == null || !albumId(object.optString("id"))
                || !object.optBoolean("loaded") || ids == null || itemsJson == null
                || ids.length() == 0 || ids.length() > MAX_TRACKS
                || object.optInt("trackCount", -1) != ids.length()
                || itemsJson.length() != ids.length()) {
                throw new IOException("Álbum incompleto ou indisponível.");
            }
            // ids.length() is at most MAX_TRACKS and equals the item count, so every item is
            // examined. A non-object item is skipped and makes the lookup below fail.
            List<Track> returned = tracks(itemsJson);
            ArrayList<Track> ordered = new ArrayList<>();
            // Puts the items in trackIds order. For example, ids [b, a] with items [a, b] gives
            // [b, a].
            for (int index = 0; index < ids.length(); index++) {
                String trackId = ids.optString(index, "");
                int found = -1;
                for (int entry = 0; entry < returned.size(); entry++) {
                    if (returned.get(entry).id.equals(trackId)) {
                        found = entry;
                        break;
                    }
                }
                if (found < 0 || trackId.isEmpty()) {
                    throw new IOException("A sequência do álbum está incompleta.");
                }
                // Removing each match means an item is used once, so ids [a, a] with items [a, b]
                // fail on the second a.
                ordered.add(returned.remove(found));
            }
            return new Album(object, true, ordered);
        }

        /**
         * For a loaded album with a valid id and at least one track, the output has the shape
         * full() accepts, with trackCount and trackIds derived from the list.
         */
        JSONObject json() {
            try {
                JSONArray items = new JSONArray();
                JSONArray ids = new JSONArray();
                for (Track track : tracks) {
                    items.put(track.json());
                    ids.put(track.id);
                }
                JSONObject album = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("artist", artist)
                    .put("cover", cover)
                    .put("year", year)
                    .put("loaded", loaded)
                    .put("trackCount", tracks.size())
                    .put("trackIds", ids);
                return new JSONObject().put("album", album).put("items", items);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Static holder only; not instantiable.
     */
    private MusicModels() {}
}
