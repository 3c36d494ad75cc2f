/*
 * Shows horizontal rails of music suggestions or search results, each filled by a provider fetch
 * and backed by a cache of up to 24 results that is saved to shared preferences as JSON. The
 * screen entry points build a list of sections. showSections then draws each section's box from
 * the cache at once and asks request for fresh data. Fetches run on two worker threads, and their
 * results come back through the main handler, where they are checked against the section's current
 * job before they touch the cache or the views. A self-posting task repeats the same requests
 * every 30 minutes while a songs or albums view is active, and close stops all of it.
 */
package com.jalrivik.tv;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Page;

final class MusicDiscovery {
	// Cached catalogs remain visible across a screen rebuild and at most one background refresh runs per section.
	final MusicScreen screen;
	/**
	 * Keyed by Section.key(). Insertion order serves as age order, so the first key is the oldest
	 * entry and is dropped first when the size passes 24.
	 */
	final LinkedHashMap<String, MusicDiscoveryProvider.Result> cache = new LinkedHashMap<>();
	/**
	 * Holds one scope per section key while its fetch is in flight. Its presence blocks a second
	 * fetch for the same key, and a callback whose scope is no longer the mapped one is ignored.
	 */
	final Map<String, MusicApi.Scope> jobs = new HashMap<>();
	final MusicDiscoveryProvider provider;
	final ExecutorService workers = Executors.newFixedThreadPool(2, r -> new Thread(r, "MusicDiscovery"));
	final String cacheKey;
	/**
	 * Incremented on every rebuild of the section list and captured as the ticket of each request.
	 */
	int generation;
	List<MusicDiscoveryProvider.Section> visible = Collections.emptyList();
	boolean closed;
	/**
	 * Requests here are not forced, so each tick fetches only sections whose cache is missing or
	 * older than 30 minutes. The task reposts itself even while the screen is inactive, so it
	 * keeps ticking until close removes it.
	 */
	final Runnable refresh = new Runnable() { public void run() {
		if (closed) return;
		if (screen.active && (screen.view.equals("songs") || screen.view.equals("albums"))) for (MusicDiscoveryProvider.Section section : visible) request(section, false, null);
		screen.main.postDelayed(this, 1_800_000L);
	} };
	/**
	 * Boxes of the sections now on screen, by key. A result for a key with no box is cached but
	 * not drawn.
	 */
	final Map<String, LinearLayout> boxes = new HashMap<>();

	MusicDiscovery(MusicScreen screen, MusicDiscoveryProvider provider) {
		this.screen = screen;
		this.provider = provider;
		cacheKey = screen.storageKey + "_discovery_v1";
		try {
			// A parse error anywhere stops the load but keeps the entries read before it. The
			// limit of 24 matches the trim in resultArrived.
			JSONObject root = new JSONObject(screen.repo.prefs.getString(cacheKey, "{}"));
			for (var it = root.keys(); it.hasNext() && cache.size() < 24;) {
				String key = it.next();
				var result = MusicDiscoveryProvider.Result.read(root.getJSONObject(key));
				// Entries whose items all failed to parse are left out, so those sections fetch
				// again instead of keeping an empty cache entry.
				if (!result.items.isEmpty()) cache.put(key, result);
			}
		} catch (Exception ignored) {}
		screen.main.postDelayed(refresh, 1_800_000L);
	}

	static List<MusicDiscoveryProvider.Section> sections(boolean albums) {
		// The current year goes into some queries, so those keys change at the new year and older
		// cached results for them stop matching.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return albums ? Arrays.asList(
				new MusicDiscoveryProvider.Section("albums-br", "Álbuns para descobrir", "música brasileira álbuns", "album"),
				new MusicDiscoveryProvider.Section("cds", "CDs e gravações ao vivo", "sertanejo ao vivo álbum", "album"),
				new MusicDiscoveryProvider.Section("album-new", "Explore lançamentos de álbuns", "lançamentos álbuns Brasil " + year, "album"),
				new MusicDiscoveryProvider.Section("album-pop", "Pop brasileiro", "pop brasileiro álbum", "album"),
				new MusicDiscoveryProvider.Section("album-genre", "Forró e piseiro", "forró piseiro álbum", "album"),
				new MusicDiscoveryProvider.Section("album-rec", "Mais álbuns para você", "MPB álbum", "album")) :
				Arrays.asList(
				new MusicDiscoveryProvider.Section("songs-br", "Músicas em destaque", "músicas Brasil " + year, "song"),
				new MusicDiscoveryProvider.Section("artists", "Artistas para descobrir", "artistas brasileiros", "artist"),
				new MusicDiscoveryProvider.Section("new", "Explore lançamentos", "lançamentos música brasileira " + year, "song"),
				new MusicDiscoveryProvider.Section("popular", "Seleções brasileiras", "sucessos Brasil", "song"),
				new MusicDiscoveryProvider.Section("playlists", "Playlists em destaque", "Brasil hits", "playlist"));
	}
	void show(boolean albums) {
		screen.cancelCatalog(); screen.currentAlbum = null; screen.openPlaylist = ""; screen.view = albums ? "albums" : "songs";
		screen.albumSearch = albums; showSections(sections(albums));
	}
	void search(String query) {
		screen.cancelCatalog(); screen.currentAlbum = null; screen.openPlaylist = ""; screen.view = "search";
		showSections(Arrays.asList(
			new MusicDiscoveryProvider.Section("search-songs", "Músicas", query + "", "song"),
			new MusicDiscoveryProvider.Section("search-artists", "Artistas", query, "artist"),
			new MusicDiscoveryProvider.Section("search-albums", "Álbuns", query, "album"),
			new MusicDiscoveryProvider.Section("search-playlists", "Playlists", query, "playlist")));
	}

	void showSections(List<MusicDiscoveryProvider.Section> sections) {
		// Only jobs for the sections now on screen keep running; abandoned scopes are cancelled immediately.
		Set<String> wanted = new HashSet<>();
		for (var section : sections) wanted.add(section.key());
		var it = jobs.entrySet().iterator();
		while (it.hasNext()) { var job = it.next(); if (!wanted.contains(job.getKey())) { job.getValue().cancel(); it.remove(); } }
		// Boxes are cleared before the new ones are added, so a late result for a section of the
		// previous screen finds no box and is only cached.
		generation++; visible = sections; boxes.clear(); screen.results.removeAllViews(); screen.resultTracks.clear(); screen.resultAlbums.clear();
		screen.layout.trackRows.clear(); screen.layout.indicators.clear(); screen.layout.navigation();
		screen.status.setText(provider.source()); screen.scroll.scrollTo(0, 0);
		for (var section : sections) {
			LinearLayout box = screen.activity.column(); box.setTag("music-section-" + section.id); boxes.put(section.key(), box);
			screen.results.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Cached data appears at once, or a loading message if there is none. The request that
			// follows fetches only when the cache is missing or stale.
			render(section, box, cache.get(section.key()), false); request(section, false, null);
		}
	}
	void request(MusicDiscoveryProvider.Section section, boolean force, Page next) {
		// A forced retry is also ignored while a fetch for the same key is still running.
		if (closed || !screen.ready() || jobs.containsKey(section.key())) return;
		var old = cache.get(section.key());
		// Paging (next set) or force skips the freshness check.
		if (!force && next == null && old != null && old.fresh(System.currentTimeMillis())) return;
		var scope = new MusicApi.Scope(45_000L); jobs.put(section.key(), scope); int ticket = generation;
		workers.submit(() -> {
			try {
				var result = provider.fetch(section, next, scope);
				screen.main.post(() -> {
					// The job entry is removed only after the check, so a stale callback never
					// clears the entry of a newer job.
					if (!valid(section, scope)) return; jobs.remove(section.key());
					var previous = cache.get(section.key());
					// A page fetch appends to the cached items, and the Result constructor drops
					// duplicates by kind and id, keeping the earlier copy. An empty result while a
					// cache exists counts as a failure, so the old rail stays with a stale notice.
					if (next != null && previous != null) {
						var merged = new ArrayList<>(previous.items); merged.addAll(result.items);
						resultArrived(section, new MusicDiscoveryProvider.Result(merged, result.next, result.source, result.fetchedAt), ticket);
					} else if (result.items.isEmpty() && previous != null) failure(section, ticket);
					else resultArrived(section, result, ticket);
				});
			} catch (Exception ignored) {
				// Any exception from fetch, cancellation included, is shown as a failure only if
				// this job is still the current one.
				screen.main.post(() -> { if (!valid(section, scope)) return; jobs.remove(section.key()); failure(section, ticket); });
			}
		});
	}
	/**
	 * Comparing identity with the mapped scope rejects results from cancelled or replaced jobs.
	 * The closed, active and session checks drop results that arrive after the screen has changed.
	 */
	boolean valid(MusicDiscoveryProvider.Section section, MusicApi.Scope scope) { return !closed && screen.active && screen.sameSession() && jobs.get(section.key()) == scope; }
	void resultArrived(MusicDiscoveryProvider.Section section, MusicDiscoveryProvider.Result result, int ticket) {
		// Re-insert so the refreshed section moves to the newest end before the oldest entries are trimmed.
		if (!result.items.isEmpty()) { cache.remove(section.key()); cache.put(section.key(), result); while (cache.size() > 24) cache.remove(cache.keySet().iterator().next()); for (var i : result.items) { if (i.track != null) screen.library.remember(i.track); if (i.album != null) screen.library.remember(i.album); } save(); }
		// Redraws only while one of the three discovery views is showing.
		if (boxes.containsKey(section.key()) && (screen.view.equals("songs") || screen.view.equals("albums") || screen.view.equals("search"))) render(section, boxes.get(section.key()), result, false);
	}
	void save() {
		// Rewrites the whole cache each time. Each result keeps at most 40 items and no page
		// cursor, and apply writes asynchronously.
		try { JSONObject root = new JSONObject(); for (var e : cache.entrySet()) root.put(e.getKey(), e.getValue().json()); screen.repo.prefs.edit().putString(cacheKey, root.toString()).apply(); } catch (Exception ignored) {}
	}
	/**
	 * Redraws with the cached data and the failed flag. With a cache this gives the old rail plus
	 * a stale notice; without one it gives an error message and a retry button.
	 */
	void failure(MusicDiscoveryProvider.Section section, int ticket) { if (boxes.containsKey(section.key()) && (screen.view.equals("songs") || screen.view.equals("albums") || screen.view.equals("search"))) render(section, boxes.get(section.key()), cache.get(section.key()), true); }
	void render(MusicDiscoveryProvider.Section section, LinearLayout box, MusicDiscoveryProvider.Result data, boolean failed) {
		// The focused view's tag is read before the children are removed, because the rebuilt
		// views are new objects and can only be matched by tag.
		View focus = box.findFocus(); String focusTag = focus == null ? null : String.valueOf(focus.getTag()); box.removeAllViews();
		LinearLayout head = screen.activity.row(); head.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = screen.layout.text(section.title, 17); title.setTypeface(DisneyUi.font(screen.activity, true));
		head.addView(title, new LinearLayout.LayoutParams(0, screen.px(26), 1));
		if (data != null && !data.items.isEmpty()) head.addView(screen.layout.button("Ver todas ›", "music-all-" + section.id, null, () -> openAll(section)), new LinearLayout.LayoutParams(screen.px(85), screen.px(25)));
		box.addView(head);
		if (data == null || data.items.isEmpty()) {
			LinearLayout empty = screen.activity.row(); empty.setGravity(Gravity.CENTER_VERTICAL);
			// The three empty states are a failure, no cache yet (still loading) and a fetch that
			// returned no items.
			TextView text = screen.layout.text(failed ? "Não foi possível atualizar. Tente novamente ou pesquise acima." : data == null ? "Buscando conteúdo na fonte…" : "Nenhum resultado. Tente outro artista ou gênero.", 12);
			text.setMaxLines(2); empty.addView(text, new LinearLayout.LayoutParams(0, screen.px(60), 1));
			// Retry forces a request past the freshness check, but request still does nothing
			// while a fetch for this key is running.
			if (failed) empty.addView(screen.layout.button("Tentar novamente", "music-retry-" + section.id, null, () -> request(section, true, null)), new LinearLayout.LayoutParams(screen.px(118), screen.px(32)));
			box.addView(empty); return;
		}
		HorizontalScrollView scroll = new HorizontalScrollView(screen.activity); scroll.setTag("music-rail-" + section.id); scroll.setFocusable(false);
		scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
		LinearLayout row = screen.activity.row(); scroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(72)));
		// On a phone two cards fit across the screen, otherwise five. For example, with
		// widthPixels 1920, screen.px(56) returning 112 and screen.px(150) returning 300, the width is
		// max(300, 1808 / 5) = 361.
		int width = Math.max(screen.px(150), (screen.activity.getResources().getDisplayMetrics().widthPixels - screen.px(56)) / (screen.layout.phone ? 2 : 5));
		// At most 12 cards are drawn. The "Ver todas" button opens the full list.
		for (int i = 0; i < Math.min(12, data.items.size()); i++) {
			var params = new LinearLayout.LayoutParams(width - screen.px(6), screen.px(70)); params.rightMargin = screen.px(6);
			row.addView(card(data.items.get(i), section, data.items, i), params);
		}
		if (failed) { TextView stale = screen.layout.text("Último conteúdo salvo · atualização indisponível", 10); stale.setTextColor(0xFFB9D7C3); box.addView(stale); }
		// Give focus back to the rebuilt view that carries the previously focused tag.
		if (focusTag != null) { View target = box.findViewWithTag(focusTag); if (target != null) target.requestFocus(); }
	}
	/**
	 * Builds one tappable card. Its tag combines the section id and the index, which lets render
	 * restore focus to the same card after a rebuild.
	 */
	View card(MusicDiscoveryProvider.Item item, MusicDiscoveryProvider.Section section, List<MusicDiscoveryProvider.Item> list, int index) {
		LinearLayout row = screen.activity.row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(screen.px(5), screen.px(5), screen.px(8), screen.px(5));
		row.setBackground(new MusicLayout.Glass(screen.px(12), false)); row.setClipToOutline(true);
		row.addView(screen.cover(item.cover), new LinearLayout.LayoutParams(screen.px(58), screen.px(58)));
		LinearLayout text = screen.activity.column(); text.setGravity(Gravity.CENTER_VERTICAL); text.setPadding(screen.px(7), 0, screen.px(3), 0);
		TextView name = screen.layout.text(item.name, 12); name.setTypeface(DisneyUi.font(screen.activity, true)); name.setMaxLines(2);
		text.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(31)));
		// Artists and playlists show a fixed label, albums show "Álbum · " plus the artist, and
		// songs show only the artist.
		String kind = item.kind.equals("artist") ? "Artista" : item.kind.equals("playlist") ? "Playlist" : item.kind.equals("album") ? "Álbum · " + item.artist : item.artist;
		TextView sub = screen.layout.text(kind, 10); sub.setTextColor(0xFFB9D7C3); text.addView(sub, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(16)));
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		ImageView play = new ImageView(screen.activity); play.setImageDrawable(new CineStyle.Icon("play", screen.px(15), Color.WHITE)); play.setPadding(screen.px(6), screen.px(6), screen.px(6), screen.px(6));
		play.setBackground(new MusicLayout.Glass(screen.px(20), false)); row.addView(play, new LinearLayout.LayoutParams(screen.px(28), screen.px(28)));
		DisneyUi.focus(row, false); row.setTag("music-discovery-" + section.id + "-" + index);
		row.setBackground(new MusicLayout.Glass(screen.px(12), false));
		row.setContentDescription(item.name + ", " + item.artist + ". " + (item.kind.equals("song") ? "Reproduzir" : "Abrir"));
		row.setOnClickListener(v -> open(item, list));
		row.setOnKeyListener((v, code, ev) -> {
			// Only key-down presses of left and right are handled; everything else falls through
			// to default focus handling.
			if (ev.getAction() != KeyEvent.ACTION_DOWN || (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT)) return false;
			if (!(row.getParent() instanceof LinearLayout)) return false;
			LinearLayout parent = (LinearLayout) row.getParent();
			int target = parent.indexOfChild(row) + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
			// Returns true even at either end of the rail, so a left or right press there is
			// consumed and focus stays on the card.
			if (target >= 0 && target < parent.getChildCount()) parent.getChildAt(target).requestFocus(); return true;
		});
		return row;
	}
	/**
	 * Albums and playlists open through openAlbum. An item with neither a track nor an album, such
	 * as an artist, starts a search by its name.
	 */
	void open(MusicDiscoveryProvider.Item item, List<MusicDiscoveryProvider.Item> list) {
		if (!screen.ready()) return;
		// The selected index counts only track items. For example, in [artist, song A, song B],
		// tapping B gives songs [A, B] and selected 1.
		if (item.track != null) { var songs = new ArrayList<MusicModels.Track>(); int selected = 0; for (var x : list) if (x.track != null) { if (x.id.equals(item.id)) selected = songs.size(); songs.add(x.track); } screen.player.select(songs, selected); }
		else if (item.album != null) { screen.library.remember(item.album); screen.openAlbum(item.id); }
		else { screen.search.setText(item.name); search(item.name); }
	}
	void openAll(MusicDiscoveryProvider.Section section) {
		// Increments generation and clears boxes, so rail callbacks for earlier sections no longer
		// draw into this list.
		generation++; visible = Collections.singletonList(section); boxes.clear(); screen.view = section.kind.equals("album") ? "albums" : "songs";
		screen.results.removeAllViews(); screen.layout.navigation(); var data = cache.get(section.key());
		// Without a cache it falls back to showSections for this one section, which shows the
		// loading message and fetches.
		if (data == null) { showSections(Collections.singletonList(section)); return; }
		screen.results.addView(screen.label(section.title, 19)); List<MusicModels.Track> tracks = new ArrayList<>();
		for (var x : data.items) if (x.track != null) tracks.add(x.track);
		// When any item carries a track, only the track rows are listed. Otherwise every item is
		// listed as a card.
		if (!tracks.isEmpty()) { screen.resultTracks.clear(); screen.resultTracks.addAll(tracks); for (int i = 0; i < tracks.size(); i++) screen.layout.track(tracks.get(i), tracks, i); }
		else for (int i = 0; i < data.items.size(); i++) screen.results.addView(card(data.items.get(i), section, data.items, i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(70)));
		var more = screen.layout.button("Carregar mais", "music-discovery-more", null, () -> more(section, data.next)); screen.results.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(36)));
		// When there is no valid next page, as with every result read from preferences, only the
		// label changes. The button still calls more with that page.
		if (!Page.isValid(data.next)) more.setText("Atualizar resultados");
		screen.scroll.scrollTo(0, 0);
	}
	void more(MusicDiscoveryProvider.Section section, Page next) {
		screen.load("Carregando mais resultados…", scope -> provider.fetch(section, next, scope), result -> {
			// Without a next page or a previous cache, the fetched items replace the list instead
			// of being appended to it.
			var previous = cache.get(section.key()); List<MusicDiscoveryProvider.Item> items = new ArrayList<>(); if (next != null && previous != null) items.addAll(previous.items); items.addAll(result.items);
			var merged = new MusicDiscoveryProvider.Result(items, result.next, result.source, result.fetchedAt);
			// Putting an existing key keeps its old place in the age order, and no trim to 24
			// happens here.
			if (!merged.items.isEmpty()) { cache.put(section.key(), merged); save(); }
			// Redraws from the cache. An empty result leaves the cache untouched, so the list is
			// redrawn as before.
			openAll(section);
		});
	}
	void suggestions() {
		// Reads the cache of the first songs section without fetching.
		var data = cache.get(sections(false).get(0).key());
		// The rail is drawn under a separate section whose box is not in boxes, so later fetches
		// never redraw it.
		if (data == null || data.items.isEmpty()) { screen.results.addView(screen.label("Encontre músicas reais na aba Músicas e use Opções para salvar ou adicionar à fila.", 13)); }
		else { LinearLayout box = screen.activity.column(); screen.results.addView(box); render(new MusicDiscoveryProvider.Section("suggestions", "Descubra músicas", "música brasileira", "song"), box, data, false); }
		screen.results.addView(screen.layout.button("Explorar músicas", "music-explore", null, () -> show(false)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.px(34)));
	}
	/**
	 * shutdownNow interrupts running fetches, and callbacks already posted return early because
	 * closed is set.
	 */
	void close() { closed = true; screen.main.removeCallbacks(refresh); for (var scope : jobs.values()) scope.cancel(); jobs.clear(); workers.shutdownNow(); }
}
