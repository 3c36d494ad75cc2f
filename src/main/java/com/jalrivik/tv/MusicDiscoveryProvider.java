/*
 * Defines what a discovery provider exchanges with the screen: sections to fetch, the items found
 * for them and result pages, along with the JSON form in which results are cached. A section names
 * its cache entry and job through kind and query. An item wraps a track, an album or collection,
 * or a bare artist. A result deduplicates its items and judges its own freshness.
 */
package com.jalrivik.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Page;

interface MusicDiscoveryProvider {
	final class Section { final String id, title, query, kind;
		Section(String id, String title, String query, String kind) { this.id = id; this.title = title; this.query = query; this.kind = kind; }
		/**
		 * The id takes no part in the key, so two sections with the same kind and query share one
		 * cache entry and one job.
		 */
		String key() { return kind + "|" + query; }
	}
	final class Item { final String id, name, artist, cover, kind; final MusicModels.Track track; final MusicModels.Album album;
		Item(String id, String name, String artist, String cover, String kind, MusicModels.Track track, MusicModels.Album album) {
			this.id = id; this.name = name; this.artist = artist; this.cover = cover; this.kind = kind; this.track = track; this.album = album;
		}
		static Item song(MusicModels.Track t) { return new Item(t.id, t.name, t.artist, t.cover, "song", t, null); }
		static Item collection(MusicModels.Album a, String kind) { return new Item(a.id, a.name, a.artist, a.cover, kind, null, a); }
		/**
		 * The album is stored as the object nested under "album" in the album's own JSON.
		 */
		JSONObject json() throws org.json.JSONException { JSONObject x = new JSONObject().put("id", id).put("name", name).put("artist", artist).put("cover", cover).put("kind", kind); if (track != null) x.put("track", track.json()); if (album != null) x.put("album", album.json().getJSONObject("album")); return x; }
		/**
		 * Unknown kinds and unavailable or unparseable tracks throw here, and Result.read skips
		 * those items.
		 */
		static Item read(JSONObject j) throws org.json.JSONException { String kind = j.getString("kind"); if (kind.equals("song")) { var list = MusicModels.tracks(new org.json.JSONArray().put(j.getJSONObject("track"))); if (list.isEmpty() || list.get(0).unavailable) throw new org.json.JSONException("Invalid track"); return song(list.get(0)); } if (kind.equals("album") || kind.equals("playlist")) return collection(MusicModels.Album.summary(j.getJSONObject("album")), kind); if (kind.equals("artist")) return new Item(j.getString("id"), j.getString("name"), "", MusicConfig.artwork(j.optString("cover")), kind, null, null); throw new org.json.JSONException("Invalid kind"); }
	}
	final class Result { final List<Item> items; final Page next; final String source; final long fetchedAt;
		/**
		 * Null items and empty ids are dropped, and duplicates by kind and id keep the first copy
		 * in its original order.
		 */
		Result(List<Item> items, Page next, String source, long fetchedAt) { LinkedHashMap<String, Item> unique = new LinkedHashMap<>(); for (var i : items) if (i != null && !i.id.isEmpty()) unique.putIfAbsent(i.kind + ":" + i.id, i); this.items = new ArrayList<>(unique.values()); this.next = next; this.source = source; this.fetchedAt = fetchedAt; }
		JSONObject json() throws org.json.JSONException { JSONArray x = new JSONArray(); for (int i = 0; i < Math.min(items.size(), 40); i++) x.put(items.get(i).json()); return new JSONObject().put("items", x).put("source", source).put("at", fetchedAt); }
		/**
		 * next is always null, so a result loaded from the cache cannot resume paging.
		 */
		static Result read(JSONObject j) { List<Item> list = new ArrayList<>(); JSONArray x = j.optJSONArray("items"); for (int i = 0; x != null && i < Math.min(40, x.length()); i++) try { list.add(Item.read(x.getJSONObject(i))); } catch (Exception ignored) {} return new Result(list, null, j.optString("source"), j.optLong("at")); }
		/**
		 * A result fetched at time T is fresh until T plus 30 minutes. A fetchedAt later than now,
		 * or 0 when "at" is missing, with now past 30 minutes, counts as stale.
		 */
		boolean fresh(long now) { return fetchedAt <= now && now - fetchedAt < 30L * 60_000L; }
	}
	/**
	 * request and more call this from worker threads; request passes next as null when it is not
	 * paging.
	 */
	Result fetch(Section section, Page page, MusicApi.Scope scope) throws Exception;
	String source();
}
