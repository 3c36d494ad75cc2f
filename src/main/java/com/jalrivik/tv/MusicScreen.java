/*
 * Builds and drives the music screen: catalog search for songs and albums, album pages, the
 * on-device library with favorites, saved items, history and playlists, and the playback queue and
 * transport controls. The constructor restores the library and playback state from preferences,
 * show mounts the layout, and resumeScreen and leaveScreen create and tear down the API client,
 * the single-thread catalog executor and the player. Catalog work runs through load on that
 * executor, and its results come back through the main-thread handler. Each result is checked
 * against the revision counter, so only the newest request updates the results list. Library
 * changes and player checkpoints are written back to the same preferences entry through persist.
 */
package com.jalrivik.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Page;

/** Music screen: catalog search, albums, local library, playlists and playback queue. */
final class MusicScreen {
    /**
     * The activity supplies the page chrome, row and column builders, messages and the leave and
     * resume hooks this screen registers.
     */
    final MainActivity activity;
    final Repository repo;
    /**
     * Both panel and session are fixed in the constructor, and storageKey is derived from them
     * once, so every persist writes to the same preferences entry.
     */
    final String panel, session, storageKey;
    /**
     * Handler on the main looper; catalog results and errors are posted through it, and
     * leaveScreen clears all of its pending messages.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    ScrollView scroll;
    EditText search;
    LinearLayout results;
    LinearLayout transport;
    TextView status, nowPlaying, positionText;
    Button playButton, shuffleButton, repeatButton;
    SeekBar seek;
    ExecutorService io;
    /**
     * Future of the latest catalog task; cancelCatalog interrupts it and sets it to null.
     */
    Future<?> request;
    /**
     * Bumped by each cancelCatalog; load captures it as a ticket and drops any result whose ticket
     * no longer matches.
     */
    long revision;
    /**
     * active gates button actions, dialog choices and posted results; dragging keeps updatePlayer
     * from moving the seek bar; albumSearch picks album search over song search in runSearch.
     */
    boolean active, dragging, albumSearch;
    AlertDialog dialog;
    MusicConfig config;
    MusicApi api;
    /**
     * Paging cursor for album search; null asks for the first page, and after each page it holds
     * that page's next cursor.
     */
    Page albumCursor;
    String albumQuery = "";
    /**
     * Tracks currently on screen; playTrack indexes into this list.
     */
    final List<MusicModels.Track> resultTracks = new ArrayList<>();
    final List<MusicModels.Album> resultAlbums = new ArrayList<>();
    MusicModels.Album currentAlbum;
    MusicLayout layout;
    MusicDiscovery discovery;
    /**
     * Cancellation scope of the catalog request in flight; load clears it when the result is
     * applied.
     */
    MusicApi.Scope catalogScope;
    View screenRoot;
    /**
     * view names the current listing, such as songs, albums, album, library, favorites, saved,
     * saved-albums, history, queue or playlist; openPlaylist holds the id only while a playlist is
     * shown.
     */
    String view = "songs", openPlaylist = "";
    final MusicLibrary library;
    final MusicState state;
    MusicPlayer player;
    /**
     * Background step of load; runs on the io executor with the scope that cancelCatalog can
     * cancel.
     */
    interface Load<T> { T get(MusicApi.Scope scope) throws Exception; }
    /**
     * Main-thread step of load that renders a finished result.
     */
    interface Display<T> { void accept(T value); }

    MusicScreen(MainActivity activity) {
        // panel and session are set to fixed values here, and sameSession compares against the
        // same literals.
        this.activity = activity; repo = activity.repo; panel = "local"; session = "music";
        storageKey = MusicLibrary.key(panel, session);
        JSONObject loaded;
        // If the stored text is not valid JSON, the screen starts from an empty library instead of
        // failing to open.
        try {
            loaded = new JSONObject(repo.prefs.getString(storageKey, "{}"));
        } catch (Exception ignored) {
            loaded = new JSONObject();
        }
        // The playback state comes from the library's stored playback section, and persist writes
        // it back into that section.
        library = new MusicLibrary(loaded); state = MusicState.restore(library.playback);
    }

    int px(float value) { return DisneyUi.px(activity, value); }
    /**
     * Adds small padding so labels line up with the buttons in the same lists.
     */
    TextView label(String text, int size) { TextView view = DisneyUi.text(activity, text, size); view.setPadding(px(4), px(5), px(4), px(5)); return view; }
    /**
     * Every screen button runs its action only while active, so taps that land after leaveScreen
     * do nothing.
     */
    Button button(String text, String key, Runnable action) {
        Button button = DisneyUi.button(activity, text, null, false, () -> {
            if (!active) return;
            // IllegalArgumentException from library rules becomes a user message; other exceptions
            // still propagate.
            try { action.run(); } catch (IllegalArgumentException error) { activity.message(error.getMessage()); }
        });
        // The tag is a stable key used to look buttons up, as addRetry does with music-retry.
        button.setTag(key); button.setContentDescription(text); return button;
    }
    void addButton(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(40));
        params.setMargins(px(3), px(2), px(3), px(2)); row.addView(button, params);
    }

    /**
     * Adds a horizontally scrolling strip 44 px tall to content and returns the inner row, so long
     * sets of buttons scroll sideways instead of wrapping.
     */
    LinearLayout actionRow(LinearLayout content) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false); scroller.setFillViewport(false);
        LinearLayout row = activity.row(); scroller.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44))); return row;
    }

    void show() {
        // The layout must be mounted before resumeScreen, because resumeScreen writes to status,
        // transport and the player widgets that the layout creates.
        activity.page("music", true); screenRoot = activity.root; layout = new MusicLayout(this); layout.mount();
        // The activity calls these hooks when it goes to the background or comes back, pairing
        // teardown with rebuild.
        activity.leaveScreen = this::leaveScreen; activity.resumeScreen = this::resumeScreen;
        resumeScreen();
        // Discovery is created only when config and API came up; otherwise status already shows
        // the problem.
        if (ready()) {
            discovery = new MusicDiscovery(this, new YtMusicDiscoveryProvider(api));
            discovery.show(false);
        }
        search.requestFocus();
    }

    /**
     * Always true with the panel and session values set in the constructor; ready and load
     * re-check it before touching the screen.
     */
    boolean sameSession() { return panel.equals("local") && session.equals("music"); }
    void resumeScreen() {
        // The active flag makes repeated resume calls a no-op until leaveScreen clears it.
        if (active) return; active = true;
        config = new MusicConfig(repo.config, panel, BuildConfig.DEBUG);
        // This branch clears active again, so buttons and posted results stay inert.
        if (!sameSession()) { active = false; status.setText("Sua conta mudou. Volte ao início e abra Música novamente."); transport.setVisibility(View.GONE); return; }
        // With no usable config, the transport is hidden and the problem text replaces the
        // results; api, io and player stay unset, so ready keeps refusing work.
        if (!config.available()) { status.setText(config.problem); transport.setVisibility(View.GONE); results.removeAllViews(); results.addView(label(config.problem, 16)); return; }
        // The last supplier lets the API check whether the screen is still active.
        transport.setVisibility(View.VISIBLE); api = new MusicApi(config, () -> "", "", () -> active);
        // One named worker thread, so catalog requests run one after another in submit order.
        io = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "MusicCatalog"));
        // The restored state is paused before the player is built on it; the observer refreshes
        // controls on change, saves on checkpoints, and records each played track in history
        // before saving.
        state.pause(); player = new MusicPlayer(activity, api, state, new MusicPlayer.Observer() {
            public void changed() { updatePlayer(); }
            public void checkpoint() { persist(); }
            public void played(MusicModels.Track track) { library.record(track); persist(); }
        });
        status.setText("Busque suas músicas ou abra a biblioteca."); updatePlayer();
        // leaveScreen closes discovery, so on return a fresh one is built and the previous view is
        // shown again.
        if (discovery != null && discovery.closed) {
            discovery = new MusicDiscovery(this, new YtMusicDiscoveryProvider(api));
            if (view.equals("library")) showLibrary();
            else if (view.equals("queue")) showQueue();
            else discovery.show(view.equals("albums"));
        }
    }

    void leaveScreen() {
        // active is cleared first so queued posts and late taps see an inactive screen, then
        // pending catalog work and main-thread messages are dropped.
        if (!active) return; active = false; cancelCatalog(); main.removeCallbacksAndMessages(null);
        // Any open dialog is dismissed so none outlives the screen.
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (discovery != null) discovery.close();
        if (layout != null) layout.close();
        if (player != null) player.dispose(); if (api != null) api.close();
        // The executor is shut down with interruption, and persist runs last so the final player
        // position is saved.
        if (io != null) io.shutdownNow(); persist();
    }

    /**
     * The playback state is copied into the library before serializing, so one JSON value holds
     * both; apply writes it asynchronously.
     */
    void persist() { library.playback = state.json(); repo.prefs.edit().putString(storageKey, library.json().toString()).apply(); }

    void updatePlayer() {
        // Skips updates while inactive or before the layout has created the controls.
        if (!active || playButton == null) return; MusicModels.Track current = state.current();
        nowPlaying.setText(current == null ? "Escolha uma música" : current.name + " · " + current.artist + (state.status.equals("loading") ? " · Preparando…" : ""));
        // The button shows pause while playback is wanted, retry after an error, and play
        // otherwise.
        playButton.setText(state.wantsPlayback ? "Pausar" : state.status.equals("error") ? "Tentar novamente" : "Reproduzir"); playButton.setContentDescription(playButton.getText());
        playButton.setEnabled(current != null); shuffleButton.setText("Aleatório: " + (state.shuffle ? "sim" : "não"));
        // state.repeat indexes the labels 0 to 2, meaning off, all and one.
        repeatButton.setText("Repetir: " + new String[]{"não", "todas", "uma"}[state.repeat]);
        // The seek bar is enabled only with a current track and a known duration, since progress
        // is a ratio of it.
        long duration = player == null ? 0 : player.duration(); seek.setEnabled(current != null && duration > 0);
        // Progress is on a 0 to 1000 scale; position 30000 ms of 120000 ms gives 250, and values
        // past the end are capped at 1000.
        if (!dragging) seek.setProgress(duration > 0 ? (int) Math.min(1000, state.position * 1000 / duration) : 0);
        positionText.setText(time(state.position) + " / " + time(duration));
        // On error the status line shows the player's message, then the layout refreshes its own
        // player area.
        if (state.status.equals("error")) status.setText(state.error); if (layout != null) layout.player();
    }

    /**
     * Formats milliseconds as minutes and padded seconds: 125000 gives 2:05, 3600000 gives 60:00,
     * and negatives give 0:00.
     */
    static String time(long ms) { long total = Math.max(0, ms / 1000); return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60); }
    void cancelCatalog() {
        // Bumping revision invalidates tickets already held by running loads, even before their
        // threads react to the cancel.
        revision++; if (catalogScope != null) { catalogScope.cancel(); catalogScope = null; }
        if (request != null) { request.cancel(true); request = null; }
    }

    /**
     * Checks the screen is active and the API exists, and otherwise writes the reason to the
     * status line.
     */
    boolean ready() {
        if (!active || !sameSession()) return false;
        if (config == null || !config.available() || api == null) { status.setText(config == null ? "Músicas indisponíveis no momento. Fale com o suporte." : config.problem); return false; }
        return true;
    }
    // Results are applied only while the screen is active and no newer catalog request has started.
    <T> void load(String text, Load<T> work, Display<T> show) {
        // Example: a search takes ticket 5; a second search calls cancelCatalog, raising revision
        // to 6, so the first search's result is dropped when it arrives.
        if (!ready()) return; cancelCatalog(); long ticket = revision; MusicApi.Scope scope = new MusicApi.Scope(); catalogScope = scope;
        status.setText(text);
        // The work runs on the io thread; both success and failure are handed back through main,
        // where the ticket check is repeated.
        request = io.submit(() -> {
            // catalogScope is cleared before rendering, so a later cancelCatalog does not cancel a
            // scope that already finished.
            try { T value = work.get(scope); main.post(() -> { if (active && ticket == revision && sameSession()) { catalogScope = null; status.setText(""); show.accept(value); } }); }
            catch (Exception error) { main.post(() -> { if (active && ticket == revision && sameSession()) { catalogScope = null; status.setText(error instanceof MusicApi.Failure ? error.getMessage() : "Não foi possível carregar. Verifique sua conexão e tente novamente."); addRetry(); } }); }
        });
    }
    /**
     * Adds at most one retry button; a second failure finds the existing tag and adds nothing.
     */
    void addRetry() {
        if (results.findViewWithTag("music-retry") != null) return;
        // Retry reopens the current album if one is set and otherwise repeats the search with the
        // current text.
        Button retry = button("Tentar novamente", "music-retry", () -> { if (currentAlbum != null) openAlbum(currentAlbum.id); else runSearch(); });
        results.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44)));
    }

    void searchSongsUI() { if (discovery != null) discovery.show(false); }
    void searchAlbumsUI() { if (discovery != null) discovery.show(true); }

    void runSearch() {
        // Length is counted in code points, so a character outside the basic plane counts as one,
        // not two.
        if (!ready()) return; String query = search.getText().toString().trim(); int size = query.codePointCount(0, query.length());
        // Queries under 2 or over 150 characters are refused with a hint and focus goes back to
        // the field.
        if (size < 2 || size > 150) { status.setText("Digite entre 2 e 150 caracteres para buscar."); search.requestFocus(); return; }
        ((InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
        // With discovery present the query goes to it and the direct search paths below are not
        // used.
        if (discovery != null) { discovery.search(query); return; }
        // Clears album and playlist context and the old results before starting a new search.
        currentAlbum = null; openPlaylist = ""; view = albumSearch ? "albums" : "songs"; results.removeAllViews(); resultTracks.clear(); resultAlbums.clear();
        // Album search resets the cursor so it starts from the first page; song search remembers
        // each found track in the library before rendering.
        if (albumSearch) { albumQuery = query; albumCursor = null; loadAlbumPage(false); }
        else load("Buscando músicas…", scope -> api.searchSongs(query, scope), tracks -> { for (MusicModels.Track track : tracks) library.remember(track); renderTracks("Músicas encontradas", tracks); });
    }

    void openAlbum(String albumId) {
        // The album is looked up in the library first; a fully loaded copy renders at once without
        // any request.
        if (!ready()) return; MusicModels.Album cached = library.albums.get(albumId); currentAlbum = cached != null ? cached : MusicModels.Album.summary(new JSONObject(Collections.singletonMap("id", albumId))); view = "album"; openPlaylist = "";
        // cancelCatalog here stops an older load from overwriting the cached album.
        if (cached != null && cached.loaded) { cancelCatalog(); renderAlbum(cached); return; }
        results.removeAllViews(); resultTracks.clear(); resultAlbums.clear();
        load("Carregando álbum completo…", scope -> {
            MusicModels.Album loaded = api.album(albumId, scope);
            // Without a cached entry the fetched album is used as is.
            if (cached == null) return loaded; JSONObject json = loaded.json().getJSONObject("album");
            // Empty cover and artist are filled from the cached entry, and the cached name always
            // replaces the fetched one.
            if (loaded.cover.isEmpty()) json.put("cover", cached.cover); if (loaded.artist.isEmpty()) json.put("artist", cached.artist); json.put("name", cached.name);
            return new MusicModels.Album(json, true, loaded.tracks);
        }, album -> { library.remember(album); currentAlbum = album; renderAlbum(album); persist(); });
    }

    void renderAlbum(MusicModels.Album album) {
        // renderTracks rebuilds results, then its first child is removed so the album header can
        // take the top.
        currentAlbum = album; renderTracks(album.name + " · " + album.artist, album.tracks); results.removeViewAt(0);
        LinearLayout actions = activity.row();
        addButton(actions, button("Tocar álbum", "music-album-play", () -> playFirst(album.tracks)));
        addButton(actions, button(library.savedAlbumIds.contains(album.id) ? "Remover dos salvos" : "Salvar álbum", "music-album-save", () -> { library.toggleAlbum(album); persist(); renderAlbum(album); }));
        addButton(actions, button("Artista", "music-album-artist", () -> searchArtist(album.artist)));
        // The actions go in at index 0 and the hero below is then inserted at index 0, so the hero
        // ends up above the actions.
        results.addView(wrapActions(actions), 0);
        LinearLayout hero = activity.row(); hero.setPadding(px(8), px(12), px(8), px(12)); hero.setBackground(new CinemaStyle.Surface(0xff29ba7b, px(14), false));
        // cover already loads the artwork at 70 px; this second load asks Glide for a 180 px
        // version into the same view.
        ImageView image = cover(album.cover); Glide.with(activity).load(MusicConfig.artwork(album.cover)).override(px(180), px(180)).placeholder(new CineStyle.Icon("headphones", DisneyUi.px(activity, 48), 0xff1db954)).into(image);
        hero.addView(image, new LinearLayout.LayoutParams(px(88), px(88))); TextView details = label(album.name + "\n" + album.artist + "\n" + album.tracks.size() + " faixas", 18);
        details.setPadding(px(16), 0, 0, 0); hero.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); results.addView(hero, 0);
    }
    /**
     * Wraps a row so it can scroll sideways; it takes no layout params, so the parent's defaults
     * apply.
     */
    HorizontalScrollView wrapActions(LinearLayout row) { HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); scroller.addView(row); return scroller; }
    /**
     * Fills the search field with the artist and runs a song search.
     */
    void searchArtist(String artist) { search.setText(artist); albumSearch = false; runSearch(); }
    /**
     * Starts at the first track not marked unavailable; with tracks [unavailable, ok, ok] playback
     * starts at index 1, and if none qualify the user gets a message.
     */
    void playFirst(List<MusicModels.Track> tracks) { for (int index = 0; index < tracks.size(); index++) if (!tracks.get(index).unavailable) { if (player != null) player.select(tracks, index); return; } activity.message("Nenhuma faixa disponível neste álbum."); }

    void playTrack(int index) {
        if (!ready() || player == null) return;
        // The player gets a copy, so later re-renders that clear resultTracks do not change the
        // queue it holds.
        player.select(new ArrayList<>(resultTracks), index);
    }

    void renderTracks(String title, List<MusicModels.Track> tracks) {
        // resultTracks is replaced with the new list, and album results are cleared because only
        // one kind is shown at a time.
        resultTracks.clear(); resultTracks.addAll(tracks); resultAlbums.clear(); results.removeAllViews(); layout.heading(title, tracks.size());
        // An empty list shows a hint and discovery suggestions instead of rows.
        if (tracks.isEmpty()) { results.addView(label("Nenhuma música nesta lista. Salve uma faixa em Opções para começar.", 14)); if (discovery != null) discovery.suggestions(); return; }
        // Rows are built from a copy, so later changes to the caller's list do not affect the
        // paging below.
        appendTracks(new ArrayList<>(tracks), 0); scroll.scrollTo(0, 0);
    }

    void appendTracks(List<MusicModels.Track> tracks, int start) {
        // Rows are added 60 at a time; for 150 tracks this gives 0 to 59, then 60 to 119, then 120
        // to 149 behind two more-buttons.
        int limit = Math.min(tracks.size(), start + 60);
        for (int index = start; index < limit; index++) layout.track(tracks.get(index), tracks, index);
        // The click listener replaces the one set by button, removes the button, appends the next
        // batch, then focuses the first new row at the button's old index.
        if (limit < tracks.size()) { Button more = button("Mostrar mais faixas", "music-more", () -> {}); more.setOnClickListener(ignored -> { int rowIndex = results.indexOfChild(more); results.removeView(more); appendTracks(tracks, limit); View next = results.getChildAt(rowIndex); if (next != null) next.requestFocus(); }); results.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44))); }
    }

    /**
     * Starts with a headphones icon and loads artwork only when the artwork link is not empty;
     * failed loads fall back to the same icon.
     */
    ImageView cover(String url) { ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setImageDrawable(new CineStyle.Icon("headphones", DisneyUi.px(activity, 48), 0xff1db954)); DisneyUi.clip(image, 5); String safe = MusicConfig.artwork(url); if (!safe.isEmpty()) Glide.with(activity).load(safe).override(px(70), px(70)).placeholder(new CineStyle.Icon("headphones", DisneyUi.px(activity, 48), 0xff1db954)).error(new CineStyle.Icon("headphones", DisneyUi.px(activity, 48), 0xff1db954)).into(image); return image; }

    void loadAlbumPage(boolean append) {
        // append passes the stored cursor for the next page; a fresh search passes null.
        load("Buscando álbuns completos...", scope -> api.albumsPage(albumQuery, append ? albumCursor : null, scope), page -> {
            // When appending, ids already shown are collected so repeated albums from later pages
            // are skipped.
            List<MusicModels.Album> merged = append ? new ArrayList<>(resultAlbums) : new ArrayList<>(); Set<String> ids = new HashSet<>(); for (MusicModels.Album album : merged) ids.add(album.id);
            // Every album on the page is remembered in the library even when it is a duplicate on
            // screen.
            for (MusicModels.Album album : page.albums) { library.remember(album); if (ids.add(album.id)) merged.add(album); }
            // The more-button is added only when the next cursor is valid, so the last page ends
            // the list.
            albumCursor = page.next; renderAlbums("Álbuns encontrados", merged); if (Page.isValid(albumCursor)) { Button more = button("Mais álbuns", "music-more-albums", () -> loadAlbumPage(true)); results.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44))); }
        });
    }
    /**
     * Builds a grid of album cards, 2 columns in portrait and 5 otherwise; the last row is padded
     * with spacers of equal weight so its cards keep full-row widths, for example 7 albums in
     * landscape give a row of 5 and a row of 2 plus 3 spacers.
     */
    void renderAlbums(String title, List<MusicModels.Album> albums) { layout.navigation(); List<MusicModels.Album> snapshot = new ArrayList<>(albums); results.removeAllViews(); resultTracks.clear(); resultAlbums.clear(); resultAlbums.addAll(snapshot); results.addView(CinemaStyle.heading(activity, title, "audio", 0xff29ba7b)); if (snapshot.isEmpty()) results.addView(label("Nenhum álbum nesta lista.", 14)); int columns = DisneyUi.portrait(activity) ? 2 : 5; LinearLayout row = null; for (int index = 0; index < snapshot.size(); index++) { MusicModels.Album album = snapshot.get(index); if (index % columns == 0) { row = activity.row(); row.setGravity(Gravity.TOP); results.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); } LinearLayout card = activity.column(); card.setPadding(px(9), px(9), px(9), px(9)); ImageView image = cover(album.cover); Glide.with(activity).load(MusicConfig.artwork(album.cover)).override(px(200), px(200)).placeholder(new CineStyle.Icon("headphones", DisneyUi.px(activity, 48), 0xff1db954)).into(image); card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(DisneyUi.portrait(activity) ? 126 : 140))); TextView name = label(album.name, 14); name.setTypeface(DisneyUi.font(activity, true)); name.setMaxLines(2); card.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44))); TextView artist = label(album.artist, 11); artist.setMaxLines(1); artist.setTextColor(0xffb9d7c3); card.addView(artist); DisneyUi.focus(card, false); card.setBackground(new CinemaStyle.Surface(0xff315858, px(12), false)); card.setTag("music-album-" + album.id); card.setContentDescription("Abrir álbum " + album.name + ", " + album.artist); card.setOnClickListener(ignored -> openAlbum(album.id)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(px(4), px(5), px(4), px(8)); row.addView(card, params); } if (row != null) while (row.getChildCount() < columns) row.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1)); scroll.scrollTo(0, 0); }

    /**
     * Rebuilds the library page: facet buttons, create-playlist, one button per playlist, an
     * optional resume and recent entry, then suggestions; saved albums not found in the library
     * are left out of the saved-albums list.
     */
    void showLibrary() { cancelCatalog(); view = "library"; if (layout != null) layout.navigation(); currentAlbum = null; openPlaylist = ""; resultTracks.clear(); resultAlbums.clear(); results.removeAllViews(); results.addView(label("Sua biblioteca", 20)); LinearLayout facets = actionRow(results); addButton(facets, button("Favoritos", "music-favorites", () -> { view = "favorites"; renderTracks("Favoritos", library.favorites()); })); addButton(facets, button("Músicas salvas", "music-saved-tracks", () -> { view = "saved"; renderTracks("Músicas salvas", library.saved()); })); addButton(facets, button("Álbuns salvos", "music-saved-albums", () -> { view = "saved-albums"; List<MusicModels.Album> albums = new ArrayList<>(); for (String id : library.savedAlbumIds) { MusicModels.Album album = library.albums.get(id); if (album != null) albums.add(album); } renderAlbums("Álbuns salvos", albums); })); addButton(facets, button("Histórico", "music-history", this::showHistory)); LinearLayout actions = actionRow(results); addButton(actions, button("Criar playlist", "music-new-playlist", () -> playlistName(null, null))); results.addView(label("Playlists", 17)); if (library.playlists.isEmpty()) results.addView(label("Crie uma playlist e adicione músicas em Opções.", 14)); for (MusicLibrary.Playlist playlist : library.playlists.values()) { Button button = button(playlist.name + " · " + playlist.ids.size() + " músicas", "music-playlist-" + playlist.id, () -> showPlaylist(playlist.id)); results.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44))); } if (state.current() != null) { Button resume = button("Continuar ouvindo · " + state.current().name, "music-resume", () -> player.play()); results.addView(resume, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(38))); } if (!library.history().isEmpty()) results.addView(button("Reproduzidas recentemente", "music-recent", this::showHistory), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(38))); if (discovery != null) discovery.suggestions(); status.setText(config == null || config.available() ? "Salvos neste dispositivo." : config.problem); scroll.scrollTo(0, 0); }

    /**
     * The clear button goes in at index 1, just after the first child that renderTracks added.
     */
    void showHistory() { cancelCatalog(); view = "history"; renderTracks("Histórico", library.history()); Button clear = button("Limpar histórico", "music-clear-history", () -> { library.clearHistory(); persist(); showHistory(); }); results.addView(clear, 1); }

    /**
     * The queue is shown in state.order, the play order, so with shuffle on the rows follow the
     * shuffled sequence rather than the order tracks were added.
     */
    void showQueue() { cancelCatalog(); view = "queue"; currentAlbum = null; openPlaylist = ""; List<MusicModels.Track> queue = new ArrayList<>(); for (int index : state.order) queue.add(state.queue.get(index)); renderTracks("Fila de reprodução", queue); if (!queue.isEmpty()) { Button clear = button("Limpar fila", "music-clear-queue", () -> { player.clear(); showQueue(); }); results.addView(clear, 1); } }

    /**
     * index is a position in the play order and is mapped through state.order to the track's slot
     * in state.queue; choices 0 to 3 act on that slot and then redraw the queue, while choice 4
     * opens track options instead.
     */
    void queueOptions(int index) { if (index < 0 || index >= state.order.size()) return; int queueIndex = state.order.get(index); MusicModels.Track track = state.queue.get(queueIndex); dialog = new AlertDialog.Builder(activity).setTitle(track.name).setItems(new String[]{"Reproduzir", "Mover para cima", "Mover para baixo", "Remover da fila", "Mais opções"}, (ignored, choice) -> { if (!active) return; if (choice == 0) player.jump(queueIndex); if (choice == 1) player.move(queueIndex, -1); if (choice == 2) player.move(queueIndex, 1); if (choice == 3) player.remove(queueIndex); if (choice == 4) trackOptions(track); else showQueue(); }).setNegativeButton("Fechar", null).create(); dialog.show(); }

    /**
     * A missing playlist falls back to the library page; otherwise the tracks render and the
     * action row is inserted at index 1.
     */
    void showPlaylist(String playlistId) { cancelCatalog(); MusicLibrary.Playlist playlist = library.playlists.get(playlistId); if (playlist == null) { showLibrary(); return; } view = "playlist"; openPlaylist = playlistId; currentAlbum = null; renderTracks(playlist.name, library.playlistTracks(playlistId)); LinearLayout actions = activity.row(); addButton(actions, button("Tocar playlist", "music-playlist-play", () -> playFirst(library.playlistTracks(playlistId)))); addButton(actions, button("Renomear", "music-playlist-rename", () -> playlistName(playlistId, null))); addButton(actions, button("Excluir playlist", "music-playlist-delete", () -> { dialog = new AlertDialog.Builder(activity).setTitle("Excluir esta playlist?").setMessage(playlist.name).setNegativeButton("Cancelar", null).setPositiveButton("Excluir", (ignored, choice) -> { library.deletePlaylist(playlistId); persist(); showLibrary(); }).create(); dialog.show(); })); results.addView(wrapActions(actions), 1); }

    /**
     * Toggles the favorite flag and saves right away.
     */
    void toggleFavorite(MusicModels.Track track) { library.toggleFavorite(track); persist(); }

    void trackOptions(MusicModels.Track track) {
        // names and actions are parallel lists, so the dialog's chosen index runs the matching
        // action.
        List<String> names = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        // Favorite and saved toggles re-render only when a favorites or saved list is on screen.
        names.add(library.favoriteIds.contains(track.id) ? "Remover dos favoritos" : "Favoritar"); actions.add(() -> { toggleFavorite(track); refreshLibraryView(); });
        names.add(library.savedTrackIds.contains(track.id) ? "Remover das músicas salvas" : "Salvar música"); actions.add(() -> { library.toggleSaved(track); persist(); refreshLibraryView(); });
        names.add("Adicionar à fila"); actions.add(() -> { if (player != null) player.enqueue(track); });
        names.add("Adicionar à playlist"); actions.add(() -> choosePlaylist(track));
        names.add("Ver artista"); actions.add(() -> searchArtist(track.artist));
        // Open album appears only when the track's album id passes the check in MusicModels.
        if (MusicModels.albumId(track.albumId)) { names.add("Abrir álbum"); actions.add(() -> openAlbum(track.albumId)); }
        // The playlist id is captured now, so removal targets the playlist that was open when the
        // dialog was built.
        if (view.equals("playlist") && !openPlaylist.isEmpty()) { String id = openPlaylist; names.add("Remover desta playlist"); actions.add(() -> { library.removeFromPlaylist(id, track.id); persist(); showPlaylist(id); }); }
        // Choices are ignored once the screen is inactive, and rule errors from the library are
        // shown as messages.
        dialog = new AlertDialog.Builder(activity).setTitle(track.name).setItems(names.toArray(new String[0]), (ignored, index) -> { if (!active) return; try { actions.get(index).run(); } catch (IllegalArgumentException error) { activity.message(error.getMessage()); } }).setNegativeButton("Fechar", null).create(); dialog.show();
    }

    /**
     * Only the favorites and saved views are rebuilt; any other view is left as it is.
     */
    void refreshLibraryView() { List<MusicModels.Track> tracks; String text; if (view.equals("favorites")) { tracks = library.favorites(); text = "Favoritos"; } else if (view.equals("saved")) { tracks = library.saved(); text = "Músicas salvas"; } else return; renderTracks(text, tracks); }

    /**
     * Entry 0 creates a new playlist, so choice n maps to choices.get(n - 1) from the snapshot
     * taken when the dialog was built.
     */
    void choosePlaylist(MusicModels.Track track) { List<MusicLibrary.Playlist> choices = new ArrayList<>(library.playlists.values()); List<String> names = new ArrayList<>(); names.add("Criar playlist"); for (MusicLibrary.Playlist playlist : choices) names.add(playlist.name); dialog = new AlertDialog.Builder(activity).setTitle("Adicionar à playlist").setItems(names.toArray(new String[0]), (ignored, choice) -> { if (!active) return; try { if (choice == 0) playlistName(null, track); else { library.addToPlaylist(choices.get(choice - 1).id, track); persist(); activity.message("Música adicionada à playlist."); } } catch (IllegalArgumentException error) { activity.message(error.getMessage()); } }).setNegativeButton("Cancelar", null).create(); dialog.show(); }

    /**
     * The save listener is attached after show, so an empty name or a rejected name only sets an
     * error and the dialog stays open; a null playlistId creates a playlist, otherwise it renames,
     * and a given first track is added to it before saving.
     */
    void playlistName(String playlistId, MusicModels.Track first) { EditText input = new EditText(activity); input.setSingleLine(true); input.setHint("Nome da playlist"); if (playlistId != null && library.playlists.containsKey(playlistId)) input.setText(library.playlists.get(playlistId).name); dialog = new AlertDialog.Builder(activity).setTitle(playlistId == null ? "Criar playlist" : "Renomear playlist").setView(input).setNegativeButton("Cancelar", null).setPositiveButton("Salvar", null).create(); dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { try { if (input.getText().toString().trim().isEmpty()) { input.setError("Informe um nome"); return; } String id = playlistId; if (id == null) id = library.createPlaylist(input.getText().toString()); else library.renamePlaylist(id, input.getText().toString()); if (first != null) library.addToPlaylist(id, first); persist(); dialog.dismiss(); showPlaylist(id); } catch (IllegalArgumentException error) { input.setError(error.getMessage()); } })); dialog.show(); }
}
