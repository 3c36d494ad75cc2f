/*
 * Runs a full-screen, remote-driven YouTube browser with a home screen of horizontal video rows, a
 * player page, and saved lists. Each row is a Feed whose search runs on a single background
 * executor; results come back to the main thread through the Handler and are dropped if the
 * generation counter has moved on since the request began. Rows load lazily as they scroll near
 * the viewport, and thumbnails are fetched on a small pool into a byte-bounded LRU cache. Playing
 * a video hides the home layout and builds a player page around a WebView, polled every four
 * seconds for status text and driven by JavaScript commands. History, favorites, watch-later and
 * per-video metadata are kept in SharedPreferences so the saved lists can be rebuilt offline.
 */
package com.renbelio.ottpro.youtube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrivik.tv.BrandIcon;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class YouTubeActivity extends Activity {
    static final int BG = 0xff0c0506;
    static final int PANEL = 0xff1a0c0e;
    static final int WHITE = 0xfff5f7f6;
    static final int MUTED = 0xffc9b4b8;
    static final int RED = 0xffff0033;

    /**
     * One row on the home screen: a heading, a horizontal strip of cards, and a state button that
     * shows progress or errors. loading is set while a search is in flight, and loaded once it has
     * finished, whether it succeeded or failed.
     */
    final class Feed {
        String query;
        boolean loading;
        boolean loaded;
        LinearLayout box;
        HorizontalScrollView strip;
        LinearLayout cards;
        Button state;

        Feed(String title, String search) {
            query = search;
            box = col();
            TextView heading = text(title, 23, WHITE);
            heading.setTypeface(null, Typeface.BOLD);
            box.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(35)));
            strip = new HorizontalScrollView(YouTubeActivity.this);
            strip.setHorizontalScrollBarEnabled(false);
            strip.setClipToPadding(false);
            cards = row();
            cards.setGravity(Gravity.TOP);
            strip.addView(cards);
            // Pressing the state button retries: clearing loaded lets the row load again, and load
            // itself returns at once if a request is already running.
            state = button("Carregando vídeos...", () -> { loaded = false; load(this); });
            cards.addView(state, new LinearLayout.LayoutParams(px(420), px(110)));
            box.addView(strip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(207)));
        }
    }

    /**
     * Background results are posted through this Handler so every view change happens on the main
     * thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, searches run one at a time in the order they were submitted.
     */
    final ExecutorService discovery = Executors.newSingleThreadExecutor();
    final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Holds only the discovery futures, so reset() can cancel them; thumbnail tasks are not
     * tracked here.
     */
    final List<Future<?>> requests = new ArrayList<>();
    final List<Feed> feeds = new ArrayList<>();
    /**
     * The cache is sized in bytes rather than entries, because sizeOf reports each bitmap's byte
     * count: 12,582,912 bytes is 12 MiB of decoded pixels.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(12_582_912) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    SharedPreferences prefs;
    VideoCatalog catalog;
    FrameLayout root;
    LinearLayout home;
    ScrollView scroll;
    LinearLayout rows;
    EditText search;
    LinearLayout playerPage;
    FrameLayout playerRoot;
    FrameLayout preview;
    WebView web;
    Button fullscreen;
    Button favorite;
    TextView playerStatus;
    View custom;
    WebChromeClient.CustomViewCallback customCallback;
    VideoItem playing;
    View returnFocus;
    boolean full;
    boolean destroyed;
    boolean paused;
    /**
     * Bumped by reset(). Each search captures the value when it starts, and its result is ignored
     * if the value has changed by the time it reaches the main thread.
     */
    int generation;
    /**
     * Scale factor from a 1280×720 design to the real screen; px() multiplies every layout size by
     * it.
     */
    float scale;

    final Runnable polling = () -> poll();

    public static void open(Activity parent) {
        parent.startActivity(new Intent(parent, YouTubeActivity.class));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        immersive();
        // The smaller ratio keeps the whole layout on screen: 1920×1080 gives min(1.5, 1.5) = 1.5,
        // while 1920×1200 gives min(1.5, 1.667) = 1.5.
        scale = Math.min(getResources().getDisplayMetrics().widthPixels / 1280f,
                getResources().getDisplayMetrics().heightPixels / 720f);
        prefs = getSharedPreferences("youtube_premium", MODE_PRIVATE);
        catalog = new VideoCatalog(prefs);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);
        buildHome();
    }

    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Rounds the scaled value but never returns less than 1, so a thin stroke such as px(1.5f) at
     * scale 0.3 (0.45) still draws one pixel instead of vanishing.
     */
    int px(float value) { return Math.max(1, Math.round(value * scale)); }

    LinearLayout col() { LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out; }
    LinearLayout row() { LinearLayout out = new LinearLayout(this); out.setGravity(Gravity.CENTER_VERTICAL); return out; }
    TextView text(String content, int dp, int color) {
        TextView out = new TextView(this);
        out.setText(content); out.setTextColor(color); out.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(dp));
        out.setIncludeFontPadding(false); return out;
    }
    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill); out.setCornerRadius(px(10)); out.setStroke(px(1.5f), stroke); return out;
    }

    /**
     * Gives any view a D-pad focus look. A generated id is assigned, and the focused and pressed
     * states share the highlighted shape.
     */
    void focusable(View view) {
        view.setId(View.generateViewId());
        view.setFocusable(true); view.setFocusableInTouchMode(true); view.setClickable(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, shape(0xff4b101b, RED));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(0xff4b101b, RED));
        // The empty state set matches every state, so it must be added last: StateListDrawable
        // uses the first entry that matches.
        states.addState(new int[0], shape(PANEL, 0xff62303a));
        view.setBackground(states);
        if (Build.VERSION.SDK_INT >= 26) view.setDefaultFocusHighlightEnabled(false);
    }

    Button button(String label, Runnable action) {
        Button out = new Button(this);
        out.setText(label); out.setAllCaps(false); out.setTextColor(WHITE); out.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        out.setPadding(px(12), 0, px(12), 0); out.setMinHeight(0); out.setMinimumHeight(0); out.setMinWidth(0); out.setMinimumWidth(0);
        focusable(out); out.setOnClickListener(v -> action.run()); return out;
    }

    void gapButton(LinearLayout parent, Button child, int width) {
        // A non-negative width is treated as design units and scaled; a negative value passes
        // through unchanged as a layout constant. Every button is given a fixed scaled height of
        // 44.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width >= 0 ? px(width) : width, px(44));
        params.leftMargin = px(8); parent.addView(child, params);
    }

    void buildHome() {
        home = col(); home.setPadding(px(28), px(20), px(28), px(12));
        root.addView(home, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = row();
        TextView logo = text("▶ YouTube", 27, WHITE); logo.setTypeface(null, Typeface.BOLD);
        BrandIcon.youtube(logo);
        top.addView(logo, new LinearLayout.LayoutParams(px(177), px(44)));
        top.addView(text("Premium", 16, RED), new LinearLayout.LayoutParams(px(86), px(40)));
        search = new EditText(this);
        search.setSingleLine(true); search.setHint("Buscar vídeos, canais ou temas...");
        search.setContentDescription("Buscar vídeos, canais ou temas");
        search.setTextColor(WHITE); search.setHintTextColor(MUTED); search.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setPadding(px(15), 0, px(12), 0); focusable(search);
        top.addView(search, new LinearLayout.LayoutParams(0, px(44), 1));
        gapButton(top, button("Buscar", this::doSearch), 83);
        gapButton(top, button("Início", this::finish), 78);
        home.addView(top);

        LinearLayout category = row(); category.setPadding(0, px(14), 0, px(12));
        String[] labels = { "Em alta", "Notícias", "Música", "Infantil", "Games", "Esportes", "Tecnologia" };
        // Kept parallel to labels: the button at index i runs queries[i].
        String[] queries = {
                "vídeos em alta Brasil", "notícias Brasil hoje", "música brasileira",
                "desenhos infantis em português", "games Brasil", "esportes Brasil melhores momentos",
                "tecnologia Brasil"
        };
        for (int index = 0; index < labels.length; index++) {
            // The index is copied into a final local so each lambda keeps its own value.
            final int item = index; Button one = button(labels[index], () -> showQuery(labels[item], queries[item]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(39), 1);
            if (index > 0) params.leftMargin = px(7);
            category.addView(one, params);
        }
        home.addView(category);

        scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setClipToPadding(false);
        // The scroll view takes the remaining height between the top bars and the saved-list bar
        // (height 0 with weight 1).
        rows = col(); scroll.addView(rows); home.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout saved = row();
        gapButton(saved, button("☆ Favoritos", () -> saved("youtube_favorites", "Favoritos")), 145);
        gapButton(saved, button("◷ Assistir mais tarde", () -> saved("youtube_watchlist", "Assistir mais tarde")), 205);
        gapButton(saved, button("Histórico", () -> saved("youtube_history", "Histórico")), 125);
        gapButton(saved, button("Categorias", this::showHomeFeeds), 125);
        home.addView(saved);

        // Accepts both the keyboard's Search action and a raw Enter key-down, which some remotes
        // and hardware keyboards send instead.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH || (event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch(); return true;
            }
            return false;
        });
        // Each scroll re-checks which rows have come near the viewport, so rows further down start
        // loading as they come into view.
        scroll.getViewTreeObserver().addOnScrollChangedListener(this::loadVisible);
        // The first category button takes initial focus so the D-pad starts from the top.
        showHomeFeeds(); category.getChildAt(0).requestFocus();
    }

    void reset() {
        generation++;
        // cancel(true) interrupts a running search. Results that were already posted are still
        // dropped by the generation check in load().
        for (Future<?> request : requests) request.cancel(true);
        // Going back to the top makes the next loadVisible pass measure from the first row.
        requests.clear(); feeds.clear(); rows.removeAllViews(); scroll.scrollTo(0, 0);
    }

    void showHomeFeeds() {
        reset();
        // The same title and query pairs as the category bar, shown together as one row each.
        String[][] items = {
                { "Em alta", "vídeos em alta Brasil" },
                { "Notícias", "notícias Brasil hoje" },
                { "Música", "música brasileira" },
                { "Infantil", "desenhos infantis em português" },
                { "Games", "games Brasil" },
                { "Esportes", "esportes Brasil melhores momentos" },
                { "Tecnologia", "tecnologia Brasil" }
        };
        for (String[] item : items) addFeed(item[0], item[1]);
        // Posting waits until after layout. Before layout every box reports a top of 0 and the
        // scroll height is 0, so all seven rows would qualify at once.
        rows.post(this::loadVisible);
    }

    void showQuery(String title, String query) {
        // A single-row page loads right away rather than waiting for a scroll event.
        reset(); load(addFeed(title, query));
    }

    void doSearch() {
        String query = search.getText().toString().trim();
        // An empty query does not search; it focuses the field and asks for the soft keyboard
        // instead.
        if (query.isEmpty()) {
            search.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
        showQuery("Resultados para “" + query + "”", query);
        // showQuery has just created exactly one feed, so index 0 exists; focus moves to its state
        // button, which the results later hand on to the first card.
        feeds.get(0).state.requestFocus();
    }

    Feed addFeed(String title, String query) {
        Feed feed = new Feed(title, query); feeds.add(feed); rows.addView(feed.box); return feed;
    }

    void loadVisible() {
        // While the player is open, no feed loading starts; closePlayer calls this again once it
        // is closed.
        if (web != null) return;
        // Any row whose top lies within 50 design units below the visible area starts loading. For
        // example, with scrollY 0, a height of 500 and scale 1, bottom is 550, so rows with a top
        // under 550 are fetched.
        int bottom = scroll.getScrollY() + scroll.getHeight() + px(50);
        for (Feed feed : feeds) {
            if (feed.box.getTop() < bottom && !feed.loading && !feed.loaded) load(feed);
        }
    }

    void load(Feed feed) {
        if (feed.loading) return;
        feed.loading = true; feed.state.setText("Carregando vídeos...");
        // Snapshot of the generation counter, checked again when the result reaches the main
        // thread.
        int mine = generation;
        requests.add(discovery.submit(() -> {
            try {
                List<VideoItem> list = catalog.search(feed.query);
                main.post(() -> {
                    // Skips the update if the activity is gone or the page was rebuilt, since the
                    // feed's views then belong to a discarded page.
                    if (destroyed || mine != generation) return;
                    feed.loading = false; feed.loaded = true; display(feed, list);
                });
            } catch (Exception error) {
                // An interrupt comes from cancel(true) in reset(), so nothing is shown for it.
                if (error instanceof InterruptedException) return;
                main.post(() -> {
                    if (destroyed || mine != generation) return;
                    feed.loading = false; feed.loaded = true;
                    // On failure, a stale cached list stored under "public:" plus the query is
                    // shown if there is one; only when none exists does the row show the error
                    // with a retry hint.
                    List<VideoItem> last = VideoFeedCache.stale("public:" + feed.query, prefs);
                    if (last != null && !last.isEmpty()) { display(feed, last); return; }
                    feed.state.setText((error.getMessage() == null ? "Não foi possível carregar." : error.getMessage())
                            + "\nOK para tentar novamente");
                    Log.w("IboYouTube", "discovery failed: " + error.getClass().getSimpleName());
                });
            }
        }));
    }

    void display(Feed feed, List<VideoItem> items) {
        // Whether the state button had focus is read before removeAllViews, because removing it
        // drops focus; that focus is then handed to the first card.
        boolean focus = feed.state.hasFocus(); feed.cards.removeAllViews();
        if (items.isEmpty()) {
            feed.state.setText("Nenhum vídeo encontrado. OK para tentar novamente.");
            // The same state button is put back, so its retry click still works for an empty
            // result.
            feed.cards.addView(feed.state, new LinearLayout.LayoutParams(px(420), px(110)));
            return;
        }
        for (VideoItem item : items) {
            View card = card(item);
            feed.cards.addView(card, new LinearLayout.LayoutParams(px(231), px(197)));
            // The layout params are read back and edited after addView to add a 12-unit gap to the
            // right of each card.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
            params.rightMargin = px(12); card.setLayoutParams(params);
        }
        if (focus) feed.cards.getChildAt(0).requestFocus();
    }

    View card(VideoItem video) {
        LinearLayout out = col(); out.setPadding(px(5), px(5), px(5), px(5)); focusable(out);
        out.setContentDescription(video.title + ", " + video.channel);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xff2b1418);
        // The image view is added first and the thumbnail fills in whenever it arrives, from the
        // cache or a background fetch.
        out.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(119))); loadImage(video.thumbnail, image);
        TextView title = text(video.title, 16, WHITE); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(px(3), px(5), px(3), 0); out.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44)));
        TextView info = text(video.channel + (video.duration.isEmpty() ? "" : " · " + video.duration), 12, MUTED);
        info.setSingleLine(true); info.setEllipsize(TextUtils.TruncateAt.END);
        out.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(20)));
        out.setOnClickListener(view -> play(video, out)); return out;
    }

    void loadImage(String url, ImageView image) {
        // Only https thumbnail URLs are fetched; any other URL leaves the dark placeholder
        // background.
        if (!url.startsWith("https://")) return;
        // A cache hit is applied synchronously, without a tag or a network request.
        Bitmap cached = bitmaps.get(url); if (cached != null) { image.setImageBitmap(cached); return; }
        // The tag records which URL this view expects. The main-thread post below only sets the
        // bitmap if the tag still equals that URL.
        image.setTag(url); images.submit(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
                // Reads the response body through VideoCatalog.read, passing a limit of 3 MiB
                // (3,145,728 bytes).
                byte[] bytes = VideoCatalog.read(connection.getInputStream(), 3 * 1024 * 1024);
                // inSampleSize 2 halves each dimension, so a 480×360 thumbnail decodes to 240×180,
                // a quarter of the pixels and memory.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The bitmap is cached even if the view no longer wants it, so later cards with
                // the same URL get it immediately.
                if (bitmap != null) { bitmaps.put(url, bitmap); main.post(() -> {
                    if (!destroyed && url.equals(image.getTag())) image.setImageBitmap(bitmap);
                }); }
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    void remember(VideoItem video) {
        saveMetadata(video);
        // The new id goes in first, and LinkedHashSet ignores it when the old list adds it again,
        // so re-watching moves a video to the front. For example, a stored "b,a" followed by
        // watching a becomes "a,b".
        Set<String> history = new LinkedHashSet<>(); history.add(video.id);
        history.addAll(Arrays.asList(prefs.getString("youtube_history", "").split(",")));
        // Splitting an empty preference yields one empty string, which is removed here.
        history.remove("");
        // Drop the oldest entries until at most 60 remain.
        while (history.size() > 60) {
            String last = null;
            for (String id : history) last = id;
            history.remove(last);
        }
        prefs.edit().putString("youtube_history", TextUtils.join(",", history)).apply();
    }

    /**
     * Requires playing to be set, so it is only called while the player page is open.
     */
    boolean contains(String key) {
        return prefs.getStringSet(key, Collections.emptySet()).contains(playing.id);
    }

    /**
     * Stores the card fields under "video_" plus the id, so saved() can rebuild the card later
     * without a network call. A failure to build the JSON is ignored and the preference is left
     * unchanged.
     */
    void saveMetadata(VideoItem video) {
        try {
            JSONObject item = new JSONObject()
                    .put("id", video.id).put("title", video.title).put("channel", video.channel)
                    .put("thumbnail", video.thumbnail).put("duration", video.duration);
            prefs.edit().putString("video_" + video.id, item.toString()).apply();
        } catch (Exception ignored) {}
    }

    void toggle(String key) {
        // The set returned by SharedPreferences must not be modified in place, so a copy is edited
        // and written back.
        Set<String> current = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        // When add() returns false the id was already present, so this toggles membership: present
        // means removed, absent means added.
        boolean add = current.add(playing.id); if (!add) current.remove(playing.id);
        saveMetadata(playing);
        prefs.edit().putStringSet(key, current).apply();
        // The favorite label is refreshed whatever key was toggled, since only that button shows
        // state.
        favorite.setText(contains("youtube_favorites") ? "★ Favorito" : "☆ Favoritar");
        Toast.makeText(this, add ? "Adicionado à sua lista" : "Removido da sua lista", Toast.LENGTH_SHORT).show();
    }

    void saved(String key, String title) {
        // Marked loaded at once so loadVisible never runs a search for the empty query of this
        // local list.
        reset(); Feed feed = addFeed(title, ""); feed.loaded = true;
        List<VideoItem> items = new ArrayList<>();
        // History is a comma-separated string ordered newest first; favorites and watch-later are
        // string sets with no defined order.
        Collection<String> ids = key.equals("youtube_history")
                ? Arrays.asList(prefs.getString(key, "").split(","))
                : prefs.getStringSet(key, Collections.emptySet());
        for (String id : ids) {
            try {
                JSONObject item = new JSONObject(prefs.getString("video_" + id, "{}"));
                // An id with no stored metadata reads as "{}", has no "id" key, and is skipped.
                if (item.has("id")) items.add(new VideoItem(item.getString("id"), item.optString("title"),
                        item.optString("channel"), "", item.optString("thumbnail"), item.optString("duration"), "", 0L));
            } catch (Exception ignored) {}
        }
        display(feed, items);
        if (items.isEmpty()) {
            // When the list is empty, the state button's retry action is replaced with a return to
            // the category rows.
            feed.state.setText("Sua lista está vazia."); feed.state.setOnClickListener(view -> showHomeFeeds());
        }
        // Child 0 always exists here: display() leaves either the first card or the state button
        // in the strip.
        feed.cards.getChildAt(0).requestFocus();
    }

    void play(VideoItem video, View opener) {
        // The opening card is remembered so focus can return to it when the player closes; the
        // home layout is hidden rather than removed, so its rows and scroll position survive.
        returnFocus = opener; playing = video; remember(video); home.setVisibility(View.GONE);
        playerRoot = new FrameLayout(this); playerRoot.setBackgroundColor(BG);
        root.addView(playerRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerPage = col(); playerPage.setPadding(px(28), px(16), px(28), px(12));
        playerRoot.addView(playerPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = row(); Button back = button("‹ Voltar", this::closePlayer);
        header.addView(back, new LinearLayout.LayoutParams(px(110), px(43)));
        TextView page = text("YouTube Premium", 24, WHITE); page.setPadding(px(20), 0, 0, 0);
        header.addView(page, new LinearLayout.LayoutParams(0, px(43), 1)); playerPage.addView(header);

        preview = new FrameLayout(this); preview.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams playerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        playerLayout.topMargin = px(12); playerLayout.bottomMargin = px(10);
        playerPage.addView(preview, playerLayout);
        // The WebView sits inside preview so fullscreen can move the whole container without
        // reparenting the WebView itself.
        web = createWeb(video); preview.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = text(video.title, 21, WHITE); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        playerPage.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(29)));
        playerPage.addView(text(video.channel, 15, MUTED), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(25)));

        LinearLayout controls = row();
        gapButton(controls, button("▶ / Ⅱ", () -> command("toggle")), 80);
        gapButton(controls, button("−10 s", () -> command("rewind")), 85);
        gapButton(controls, button("+10 s", () -> command("forward")), 85);
        fullscreen = button("Tela cheia", this::enterFullscreen); gapButton(controls, fullscreen, 145);
        favorite = button(contains("youtube_favorites") ? "★ Favorito" : "☆ Favoritar",
                () -> toggle("youtube_favorites")); gapButton(controls, favorite, 150);
        gapButton(controls, button("Assistir mais tarde", () -> toggle("youtube_watchlist")), 195);
        playerPage.addView(controls);
        playerStatus = text("Carregando player do YouTube...", 13, MUTED);
        playerPage.addView(playerStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(26)));
        // Keeps the screen awake while the player is open, and starts the polling loop that
        // reschedules itself.
        back.requestFocus(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); poll();
    }

    @SuppressLint("SetJavaScriptEnabled")
    WebView createWeb(VideoItem video) {
        WebView out = new WebView(this); out.setBackgroundColor(Color.BLACK);
        out.getSettings().setJavaScriptEnabled(true); out.getSettings().setDomStorageEnabled(true);
        // Lets the embedded player start without a tap, which a remote-driven screen cannot give.
        out.getSettings().setMediaPlaybackRequiresUserGesture(false);
        out.getSettings().setAllowFileAccess(false); out.getSettings().setAllowContentAccess(false);
        out.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        out.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                if (request.isForMainFrame() && playerStatus != null)
                    playerStatus.setText("Não foi possível abrir o player. Volte e tente novamente.");
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading any non-https navigation; https
                // pages load inside it.
                return !"https".equals(request.getUrl().getScheme());
            }
        });
        out.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is allowed at a time; a second request is refused by hiding
                // it straight away through its callback.
                if (custom != null) { callback.onCustomViewHidden(); return; }
                custom = view; customCallback = callback;
                playerRoot.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The page is hidden so the custom view is the only visible child, then focus
                // moves to it and the system bars are hidden again.
                playerPage.setVisibility(View.GONE); view.requestFocus(); immersive();
            }
            @Override public void onHideCustomView() { hideCustom(); }
        });
        String html = YouTubeEmbed.html(video.id, getPackageName());
        // The generated page is loaded with a base URL, so its origin becomes YouTubeEmbed.origin
        // for this package rather than a data URL.
        out.loadDataWithBaseURL(YouTubeEmbed.origin(getPackageName()) + "/", html, "text/html", "UTF-8", null);
        return out;
    }

    void command(String action) {
        // The action is placed inside quotes in the script; callers only pass the fixed words
        // toggle, rewind and forward. Nothing happens if the page has not defined ytCommand yet.
        if (web != null) web.evaluateJavascript("window.ytCommand&&ytCommand('" + action + "')", null);
    }

    void poll() {
        if (web == null || paused || destroyed) return;
        // evaluateJavascript hands back a JSON encoding of the result. Because the script returns
        // a string, the value arrives as a quoted JSON string literal.
        web.evaluateJavascript("JSON.stringify(window.ytSnapshot?ytSnapshot():{})", value -> {
            if (web == null || destroyed) return;
            try {
                // nextValue unwraps that string literal into the inner JSON text, which is then
                // parsed; for example "\"{\\\"state\\\":1}\"" becomes {"state":1}.
                JSONObject data = new JSONObject(String.valueOf(new JSONTokener(value).nextValue()));
                int error = data.optInt("error");
                // The checks run in priority order: an error, then blocked autoplay, then state 1,
                // then state 2, then ready. If none apply, the previous text stays.
                if (error != 0) playerStatus.setText(YouTubeEmbed.errorMessage(error));
                else if (data.optBoolean("autoplayBlocked"))
                    playerStatus.setText("Selecione ▶ no player para iniciar.");
                else if (data.optInt("state", -1) == 1)
                    playerStatus.setText("Reproduzindo · OK pausa · ← / → avança ou volta 10 s em tela cheia");
                else if (data.optInt("state", -1) == 2)
                    playerStatus.setText("Pausado · selecione ▶ para continuar");
                else if (data.optBoolean("ready")) playerStatus.setText("Player pronto · selecione ▶ para iniciar");
                Log.d("IboYouTube", "player " + data.toString());
            } catch (Exception ignored) {}
        });
        // Schedules the next poll in four seconds. closePlayer, onPause and onDestroy remove it,
        // and the web, paused and destroyed checks stop the chain.
        main.postDelayed(polling, 4000);
    }

    void enterFullscreen() {
        // preview is detached from the page and attached directly to playerRoot at full size,
        // covering the page that is now hidden.
        if (web == null || full) return; full = true; playerPage.removeView(preview);
        playerPage.setVisibility(View.GONE); playerRoot.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.bringToFront(); web.requestFocus(); immersive();
    }

    void exitFullscreen() {
        if (!full) return; full = false; playerRoot.removeView(preview);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        params.topMargin = px(12); params.bottomMargin = px(10);
        // Index 1 puts preview back between the header and the title, the same position play()
        // gave it.
        playerPage.addView(preview, 1, params); playerPage.setVisibility(View.VISIBLE);
        fullscreen.requestFocus();
    }

    void hideCustom() {
        if (custom == null) return; playerRoot.removeView(custom); custom = null;
        // Fields are cleared before the callback runs, so a resulting onHideCustomView call finds
        // custom null and returns early.
        if (customCallback != null) { WebChromeClient.CustomViewCallback callback = customCallback; customCallback = null; callback.onCustomViewHidden(); }
        // If our own fullscreen was active under the custom view, the page stays hidden.
        playerPage.setVisibility(full ? View.GONE : View.VISIBLE);
    }

    void closePlayer() {
        if (web == null) return; main.removeCallbacks(polling); hideCustom();
        // web is nulled first so pending poll and loadVisible callbacks see no player. The page is
        // then blanked and the view detached before destroy().
        WebView old = web; web = null; old.stopLoading(); old.loadUrl("about:blank");
        ((ViewGroup) old.getParent()).removeView(old); old.destroy();
        root.removeView(playerRoot); playerRoot = null; preview = null; full = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Home comes back with focus on the card that opened the player, and lazy loading resumes
        // now that web is null.
        home.setVisibility(View.VISIBLE); if (returnFocus != null) returnFocus.requestFocus(); loadVisible();
    }

    @Override @SuppressWarnings("deprecation") public void onBackPressed() {
        // Back unwinds one layer at a time: the custom view, then our fullscreen, then the player,
        // and only then the activity.
        if (custom != null) hideCustom();
        else if (full) exitFullscreen();
        else if (web != null) closePlayer(); else super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote keys are captured only in our own fullscreen; inside a custom view the WebView's
        // view handles them.
        if (full && custom == null && web != null) {
            int key = event.getKeyCode(); String action = key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    ? "toggle" : key == KeyEvent.KEYCODE_DPAD_LEFT ? "rewind"
                    : key == KeyEvent.KEYCODE_DPAD_RIGHT ? "forward" : null;
            if (action != null) {
                // Both down and up events are consumed, but a command fires only on the first
                // down, so holding → sends one forward command rather than a stream.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) command(action);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        paused = true; main.removeCallbacks(polling);
        if (web != null) {
            // Pauses the video through the page's player object if it exists, before the WebView
            // itself is paused.
            web.evaluateJavascript("if(window.player&&player.pauseVideo)player.pauseVideo();", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); paused = false; immersive();
        // Polling only restarts if the player is still open.
        if (web != null) { web.onResume(); poll(); }
    }
    @Override protected void onDestroy() {
        // The destroyed flag makes callbacks that are already running skip their UI updates, and
        // removing all Handler messages drops anything queued.
        destroyed = true; main.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running searches and thumbnail downloads and discards queued
        // ones.
        if (web != null) closePlayer(); discovery.shutdownNow(); images.shutdownNow();
        bitmaps.evictAll(); super.onDestroy();
    }
}
