/*
 * The music library kept on this device for one panel and session: the tracks and albums seen,
 * favourites, saved tracks and albums, play history and playlists, plus MusicState's playback
 * section, all as one JSON value. Rule errors are IllegalArgumentExceptions whose message the
 * screen shows.
 */
package com.jalrivik.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists hold only ids; resolve turns them back into the track objects in tracks, so an id with no
 * stored track is silently left out of every list.
 */
final class MusicLibrary {
    /**
     * record trims history to this many entries, so recording a 101st distinct track drops the
     * oldest one.
     */
    static final int HISTORY = 100;
    /**
     * remember only admits ids that MusicModels.trackId accepts, and a new copy with the same id
     * replaces the old one.
     */
    final Map<String, MusicModels.Track> tracks = new HashMap<>();
    final Map<String, MusicModels.Album> albums = new HashMap<>();
    /**
     * Insertion-ordered sets keep the order in which entries were added and ignore a second add of
     * the same id.
     */
    final Set<String> favoriteIds = new LinkedHashSet<>(), savedTrackIds = new LinkedHashSet<>(), savedAlbumIds = new LinkedHashSet<>();
    /** Newest first. */
    final List<String> historyIds = new ArrayList<>();
    /**
     * Insertion order here is the order json writes playlists and name scans them.
     */
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    /**
     * Not read here; json writes it back as it is, and putOpt leaves the key out while it is null.
     */
    JSONObject playback;

    static final class Playlist {
        final String id;
        String name;
        final List<String> ids = new ArrayList<>();

        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    static String key(String panel, String session) { return "music_library_" + panel + "_" + session; }

    /**
     * Missing arrays count as empty, so an empty JSON object gives an empty library.
     */
    MusicLibrary(JSONObject json) {
        for (MusicModels.Track track : MusicModels.tracks(json.optJSONArray("tracks"))) remember(track);
        JSONArray stored = json.optJSONArray("albums");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            // An album entry needs an "album" header object; entries without one are skipped.
            JSONObject item = stored.optJSONObject(i), head = item == null ? null : item.optJSONObject("album");
            if (head == null) continue;
            // The header's "loaded" flag chooses a full or a header-only parse, and an entry that
            // fails with IOException is dropped without stopping the load.
            try { remember(head.optBoolean("loaded") ? MusicModels.Album.full(item) : MusicModels.Album.summary(head)); }
            catch (IOException ignored) {}
        }
        ids(json.optJSONArray("favorites"), favoriteIds); ids(json.optJSONArray("saved"), savedTrackIds);
        ids(json.optJSONArray("savedAlbums"), savedAlbumIds); ids(json.optJSONArray("history"), historyIds);
        JSONArray lists = json.optJSONArray("playlists");
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONObject item = lists.optJSONObject(i);
            // A playlist needs an id; a missing name becomes empty text, since only create and
            // rename check names.
            if (item == null || item.optString("id").isEmpty()) continue;
            Playlist playlist = new Playlist(item.optString("id"), item.optString("name"));
            ids(item.optJSONArray("ids"), playlist.ids); playlists.put(playlist.id, playlist);
        }
        playback = json.optJSONObject("playback");
    }

    /**
     * Empty entries are skipped, and the target decides duplicates: the sets drop repeats, while
     * history and playlist lists keep them.
     */
    static void ids(JSONArray array, Collection<String> into) {
        for (int i = 0; array != null && i < array.length(); i++) if (!array.optString(i).isEmpty()) into.add(array.optString(i));
    }

    void remember(MusicModels.Track track) { if (MusicModels.trackId(track.id)) tracks.put(track.id, track); }

    /** A loaded album is not replaced by a header-only copy of it. */
    void remember(MusicModels.Album album) {
        MusicModels.Album known = albums.get(album.id);
        // For example, a loaded album followed by a header-only copy with the same id keeps the
        // loaded one; a header-only album is replaced by either kind.
        if (!MusicModels.albumId(album.id) || (known != null && known.loaded && !album.loaded)) return;
        albums.put(album.id, album);
    }

    List<MusicModels.Track> resolve(Collection<String> ids) {
        List<MusicModels.Track> out = new ArrayList<>();
        for (String id : ids) { MusicModels.Track track = tracks.get(id); if (track != null) out.add(track); }
        return out;
    }

    List<MusicModels.Track> favorites() { return resolve(favoriteIds); }

    List<MusicModels.Track> saved() { return resolve(savedTrackIds); }

    List<MusicModels.Track> history() { return resolve(historyIds); }

    /**
     * Moves the track to the front: history [b, a] with a recorded again becomes [a, b].
     */
    void record(MusicModels.Track track) {
        remember(track); historyIds.remove(track.id); historyIds.add(0, track.id);
        while (historyIds.size() > HISTORY) historyIds.remove(historyIds.size() - 1);
    }

    void clearHistory() { historyIds.clear(); }

    static void toggle(Set<String> ids, MusicModels.Track track) {
        // Removing always succeeds, even for an unavailable track; only adding one is refused.
        // remember runs after toggle, so a refused add stores nothing.
        if (ids.remove(track.id)) return;
        if (track.unavailable) throw new IllegalArgumentException("Esta faixa está indisponível.");
        ids.add(track.id);
    }

    void toggleFavorite(MusicModels.Track track) { toggle(favoriteIds, track); remember(track); }

    void toggleSaved(MusicModels.Track track) { toggle(savedTrackIds, track); remember(track); }

    /**
     * Unlike tracks, albums have no availability check when saved.
     */
    void toggleAlbum(MusicModels.Album album) { if (!savedAlbumIds.remove(album.id)) savedAlbumIds.add(album.id); remember(album); }

    Playlist playlist(String id) {
        Playlist playlist = playlists.get(id);
        if (playlist == null) throw new IllegalArgumentException("Playlist não encontrada.");
        return playlist;
    }

    /** A name is trimmed, 1 to 60 characters and unique among the other playlists, ignoring case. */
    String name(String raw, String except) {
        String name = raw.trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Informe um nome");
        if (name.length() > 60) throw new IllegalArgumentException("Use no máximo 60 caracteres.");
        // except lets a rename keep its own name or change only its case; createPlaylist passes
        // null, so every playlist is compared.
        for (Playlist other : playlists.values())
            if (!other.id.equals(except) && other.name.equalsIgnoreCase(name)) throw new IllegalArgumentException("Já existe uma playlist com esse nome.");
        return name;
    }

    String createPlaylist(String raw) {
        Playlist playlist = new Playlist(UUID.randomUUID().toString(), name(raw, null));
        playlists.put(playlist.id, playlist); return playlist.id;
    }

    void renamePlaylist(String id, String raw) { playlist(id).name = name(raw, id); }

    /**
     * An unknown id is ignored here, while rename, add and remove throw through playlist.
     */
    void deletePlaylist(String id) { playlists.remove(id); }

    void addToPlaylist(String id, MusicModels.Track track) {
        Playlist playlist = playlist(id);
        if (track.unavailable) throw new IllegalArgumentException("Esta faixa está indisponível.");
        // A track may appear at most once per playlist.
        if (playlist.ids.contains(track.id)) throw new IllegalArgumentException("Esta música já está na playlist.");
        playlist.ids.add(track.id); remember(track);
    }

    void removeFromPlaylist(String id, String trackId) { playlist(id).ids.remove(trackId); }

    /**
     * Returns an empty list for an unknown id instead of throwing.
     */
    List<MusicModels.Track> playlistTracks(String id) { Playlist playlist = playlists.get(id); return playlist == null ? new ArrayList<>() : resolve(playlist.ids); }

    /** Keeps the tracks that a list names, and the albums that are saved or fully loaded. */
    JSONObject json() {
        try {
            // kept collects the ids from favourites, saved, history and every playlist; tracks
            // named by none of these are not written and are gone after the next load.
            Set<String> kept = new LinkedHashSet<>(favoriteIds); kept.addAll(savedTrackIds); kept.addAll(historyIds);
            JSONArray lists = new JSONArray();
            for (Playlist playlist : playlists.values()) {
                kept.addAll(playlist.ids);
                lists.put(new JSONObject().put("id", playlist.id).put("name", playlist.name).put("ids", new JSONArray(playlist.ids)));
            }
            JSONArray trackJson = new JSONArray(), albumJson = new JSONArray();
            for (MusicModels.Track track : resolve(kept)) trackJson.put(track.json());
            // Header-only albums that are not saved are not written.
            for (MusicModels.Album album : albums.values()) if (album.loaded || savedAlbumIds.contains(album.id)) albumJson.put(album.json());
            return new JSONObject().put("tracks", trackJson).put("albums", albumJson)
                    .put("favorites", new JSONArray(favoriteIds)).put("saved", new JSONArray(savedTrackIds))
                    .put("savedAlbums", new JSONArray(savedAlbumIds)).put("history", new JSONArray(historyIds))
                    .put("playlists", lists).putOpt("playback", playback);
        } catch (JSONException error) {
            // Wrapped unchecked so callers need no JSONException handling.
            throw new IllegalStateException(error);
        }
    }
}
