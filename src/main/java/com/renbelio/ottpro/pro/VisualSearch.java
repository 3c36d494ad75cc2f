/*
 * Shows a full-screen search dialog over an Activity that filters a background-loaded catalog and
 * lists the matches as a grid of poster cards. show(Activity) asks SearchSafety, by reflection,
 * whether opening is allowed. It then builds the views, registers and shows the dialog, and hands
 * the catalog, a ready flag, the status view and the filter runnable to a HomeTools method on a
 * single worker thread. Each keystroke bumps a generation counter and reschedules filter. filter
 * scans the catalog on the worker and posts matches back, and stale results are dropped. Dismissal
 * runs cleanup, which stops the worker and disposes of pending Coil poster requests.
 */
package com.renbelio.ottpro.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VisualSearch {
    static final String SAFETY = "com.renbelio.ottpro.perf.SearchSafety";
    static final String TOOLS = "com.renbelio.ottpro.ui.home.HomeTools";
    /**
     * Holds one session per activity, with weak keys so a finished activity can still be
     * collected; destroy uses it to find and dismiss the open dialog.
     */
    static final Map<Activity, VisualSearch> sessions = new WeakHashMap<>();

    final Activity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the loader task and every filter scan, one at a time, in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ArrayList<Object> catalog = new ArrayList<>();
    /**
     * Changed only from main-thread code, and backs the Posters adapter.
     */
    final ArrayList<Object> results = new ArrayList<>();
    /**
     * Maps each poster view to its pending image request so a rebound or discarded card can
     * dispose of it; the weak keys let dropped views disappear from the map.
     */
    final Map<ImageView, Object> requests = new WeakHashMap<>();
    /**
     * A one-element array, so the loader can flip ready[0]; filter does nothing until it is true.
     */
    final boolean[] ready = new boolean[] { false };
    boolean closed;
    EditText input;
    GridView grid;
    Posters adapter;
    LinearLayout filters;
    TextView status;
    AlertDialog dialog;
    String kind = "";
    int columns;
    int cardWidth;
    /**
     * Incremented by each text change, each filter run and cleanup; a scan's results are applied
     * only if the counter still equals the value that scan took.
     */
    int generation;
    View previousSelection;
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending debounced run.
     */
    final Runnable filter = () -> filter();

    VisualSearch(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts density-independent units to pixels, rounding; at density 2.0, dp(9) is 18 px and
     * dp(1.5f) is 3 px.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Passing the Class object as the target makes Reflect.call invoke a static method.
     */
    static Object invoke(String owner, String name, Object... values) throws Exception {
        return Reflect.call(Reflect.type(owner), name, values);
    }

    /**
     * Calls a no-argument method; a null result or any failure becomes "", which cover treats as
     * "no URL".
     */
    static String value(Object item, String method) {
        try {
            Object value = Reflect.call(item, method);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Unlike value, a field that exists but holds null yields the text "null" through
     * String.valueOf; only a failed lookup gives "".
     */
    static String field(Object item, String name) {
        try {
            return String.valueOf(Reflect.get(item, name));
        } catch (Exception ignored) {
            return "";
        }
    }

    GradientDrawable shape(int background, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(1.5f), border);
        return drawable;
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    public static void show(Activity activity) {
        try {
            // A null from canOpen throws on unboxing; like any other failure, it is caught below
            // and shown as a toast instead of propagating.
            boolean permitted = (Boolean) invoke(SAFETY, "canOpen", activity);
            if (!permitted) return;
            VisualSearch search = new VisualSearch(activity);
            sessions.put(activity, search);
            search.show();
        } catch (Exception exception) {
            Log.e("VisualSearch", "Could not open search", exception);
            Toast.makeText(activity, "Não foi possível abrir a pesquisa.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the tree top to bottom (header with back button, query field, four filter buttons,
     * status line, grid, key hint), then creates and shows the dialog, attaches the listeners and
     * starts the catalog load.
     */
    void show() throws Exception {
        LinearLayout root = new LinearLayout(activity);
        root.setTag("visual_search");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(30), dp(20), dp(30), dp(12));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF17110C, 0xFF080B10, 0xFF080B10 }));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("PESQUISAR", 25, 0xFFFFB64C);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        Button back = button("Voltar", 110);
        back.setTag("search_back");
        // Dismissing triggers cleanup through the dismiss listener set further down.
        back.setOnClickListener(view -> dialog.dismiss());
        top.addView(back);
        root.addView(top);

        input = new EditText(activity);
        input.setId(View.generateViewId());
        input.setTag("search_query");
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF999CA6);
        input.setHint("O que você quer assistir?");
        input.setPadding(dp(18), 0, dp(18), 0);
        input.setBackground(shape(0xFF161A21, 0xFF805125));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49));
        queryParams.topMargin = dp(12);
        queryParams.bottomMargin = dp(12);
        root.addView(input, queryParams);

        filters = new LinearLayout(activity);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        // Parallel arrays: each label goes with the kind stored as that button's tag, and "" means
        // every kind, matching the initial value of kind.
        String[] names = new String[] { "Todos", "Filmes", "Séries", "Canais" };
        String[] values = new String[] { "", "vod", "series", "live" };
        for (int index = 0; index < 4; index++) {
            String value = values[index];
            Button button = button(names[index], 100);
            button.setId(View.generateViewId());
            button.setTag(value);
            button.setOnClickListener(view -> {
                kind = value;
                updateFilters();
                filter();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(100), dp(34));
            params.rightMargin = dp(10);
            filters.addView(button, params);
        }
        root.addView(filters);
        // grid is still null at this point, so only the colors and typefaces are applied.
        updateFilters();

        status = text("Preparando o catálogo…", 12, 0xFFB4B7C0);
        status.setTag("search_status");
        status.setPadding(0, dp(12), 0, dp(10));
        root.addView(status);

        // Six columns when the screen is at least 700 dp wide, otherwise four; 1920 px at density
        // 2 is 960 dp, which gives 6.
        columns = activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density >= 700 ? 6 : 4;
        // Subtracts the root's 30 dp side paddings and the 12 dp gaps between columns; at 1920 px
        // and density 2: (1920 - 120 - 24×5) / 6 = 280 px per card.
        cardWidth = (activity.getResources().getDisplayMetrics().widthPixels - dp(60) - dp(12) * (columns - 1)) / columns;

        grid = new GridView(activity);
        grid.setTag("search_results");
        grid.setId(View.generateViewId());
        grid.setNumColumns(columns);
        grid.setColumnWidth(cardWidth);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(14));
        grid.setPadding(dp(2), dp(2), dp(2), dp(10));
        grid.setClipToPadding(false);
        grid.setSelector(new ColorDrawable(0));
        grid.setDrawSelectorOnTop(false);
        grid.setNextFocusUpId(input.getId());
        grid.setFocusable(true);
        grid.setFocusableInTouchMode(true);
        adapter = new Posters();
        grid.setAdapter(adapter);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // D-pad wiring: up goes to the query, down to the grid, and left/right to neighbours. Both
        // are clamped, so the first button's left and the last's right point at themselves; the
        // bound 3 is the last index of the four buttons.
        for (int index = 0; index < filters.getChildCount(); index++) {
            View child = filters.getChildAt(index);
            child.setNextFocusUpId(input.getId());
            child.setNextFocusDownId(grid.getId());
            child.setNextFocusLeftId(filters.getChildAt(Math.max(0, index - 1)).getId());
            child.setNextFocusRightId(filters.getChildAt(Math.min(3, index + 1)).getId());
        }
        grid.setNextFocusUpId(filters.getChildAt(0).getId());

        TextView hint = text("Use as setas para navegar  •  OK para abrir  •  Voltar para sair", 11, 0xFF7F8591);
        hint.setPadding(0, dp(9), 0, 0);
        root.addView(hint);

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setOnDismissListener(ignored -> cleanup());
        invoke(SAFETY, "register", activity, dialog);
        dialog.show();
        // The content goes in after show because AlertDialog installs its own layout when first
        // shown, which would replace content set earlier.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0xFF080B10));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setDimAmount(0);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard connect to the query field in this
        // dialog window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // position indexes results in the adapter's order; the dialog is dismissed only after open
        // succeeds, so on failure it stays up with a toast.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            try {
                invoke(TOOLS, "open", activity, results.get(position));
                dialog.dismiss();
            } catch (Exception exception) {
                Toast.makeText(activity, "Não foi possível abrir este item.", Toast.LENGTH_SHORT).show();
            }
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                highlight(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                highlight(null);
            }
        });
        // highlight draws only while the grid has focus, so leaving the grid removes the card
        // highlight.
        grid.setOnFocusChangeListener((view, hasFocus) -> highlight(hasFocus ? grid.getSelectedView() : null));
        input.setOnFocusChangeListener((view, hasFocus) -> input.setBackground(
                shape(0xFF161A21, hasFocus ? 0xFFFFA32B : 0xFF805125)));
        // Any editor action, not just IME_ACTION_SEARCH, moves to the results.
        input.setOnEditorActionListener((view, actionId, event) -> {
            toResults();
            return true;
        });
        // D-pad down jumps to the button of the current kind rather than the first one and
        // consumes the event; other keys keep their default handling.
        input.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                for (int index = 0; index < filters.getChildCount(); index++) {
                    if (kind.equals(filters.getChildAt(index).getTag())) filters.getChildAt(index).requestFocus();
                }
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Debounce: each change cancels the pending filter and reschedules it 220 ms
                // later, so fast typing runs one scan after the pause; the increment also
                // invalidates a scan already in progress.
                generation++;
                main.removeCallbacks(filter);
                main.postDelayed(filter, 220);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        input.requestFocus();

        // Loads the catalog in the background through HomeTools' search loader
        worker.execute(() -> {
            try {
                // Hands over the shared catalog list, ready flag, status view and filter runnable;
                // filter stays inert until ready[0] becomes true.
                invoke(TOOLS, "loadCatalog", catalog, activity, dialog, ready, status, filter);
            } catch (Exception exception) {
                main.post(() -> {
                    // The closed check keeps this message off a dismissed dialog.
                    if (!closed) status.setText("Não foi possível carregar o catálogo. Tente novamente.");
                });
            }
        });
    }

    /**
     * width is in dp; on focus the background switches to an orange fill and border, and back when
     * focus leaves.
     */
    Button button(String label, int width) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(13);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setFocusableInTouchMode(true);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(width), dp(35)));
        button.setBackground(shape(0xFF20232B, 0xFF373A42));
        button.setOnFocusChangeListener((view, focused) -> button.setBackground(
                shape(focused ? 0xFF9C4D08 : 0xFF20232B, focused ? 0xFFFFBD59 : 0xFF373A42)));
        return button;
    }

    /**
     * The selected kind is drawn bold and orange, and its button becomes the grid's up target once
     * the grid exists.
     */
    void updateFilters() {
        for (int index = 0; index < filters.getChildCount(); index++) {
            Button button = (Button) filters.getChildAt(index);
            boolean selected = kind.equals(button.getTag());
            button.setTextColor(selected ? 0xFFFFB64C : Color.WHITE);
            button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected && grid != null) grid.setNextFocusUpId(button.getId());
        }
    }

    /**
     * Resets the previous card to the same colors getView gives a new card; the new view is
     * remembered even when the grid lacks focus, so it can be reset later.
     */
    void highlight(View view) {
        if (previousSelection != null) previousSelection.setBackground(
                shape(0xFF141922, 0xFF30343E));
        previousSelection = view;
        if (view != null && grid.hasFocus()) view.setBackground(
                shape(0xFF302114, 0xFFFFAD35));
    }

    /**
     * Hides the keyboard; focus moves to the first card only when there are results, otherwise it
     * stays in the query field.
     */
    void toResults() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        if (!results.isEmpty()) {
            grid.requestFocus();
            grid.setSelection(0);
        }
    }

    void filter() {
        // Runs on the main thread; it is a no-op before the catalog is ready and after cleanup.
        if (closed || !ready[0]) return;
        final int current = ++generation;
        String normalized;
        try {
            // If SearchSafety.fold fails, no scan starts and the current results stay on screen.
            normalized = (String) invoke(SAFETY, "fold", input.getText().toString().trim());
        } catch (Exception exception) {
            return;
        }
        // Copied so the scan uses the kind in effect when it was requested, even if a filter
        // button changes it mid-scan.
        final String selectedKind = kind;
        worker.execute(() -> {
            ArrayList<Object> matches = new ArrayList<>();
            for (Object item : catalog) {
                // shutdownNow in cleanup interrupts this thread, which ends the scan without
                // posting anything.
                if (Thread.currentThread().isInterrupted()) return;
                // A non-empty kind skips items whose kind field differs. Within that kind, query
                // "a" (1 char) keeps the first 60 items, while "ab" keeps every item whose key
                // contains "ab", with no cap.
                if (!selectedKind.isEmpty() && !selectedKind.equals(field(item, "kind"))) continue;
                // Short queries only browse the first 60 entries
                if (normalized.length() < 2 ? matches.size() >= 60 : !field(item, "key").contains(normalized)) continue;
                matches.add(item);
            }
            main.post(() -> {
                // Drops results if the dialog closed or a newer keystroke or filter run has bumped
                // generation since this scan started.
                if (closed || generation != current) return;
                // Clears the remembered selection before the data changes, because the cards are
                // about to be rebound.
                highlight(null);
                results.clear();
                results.addAll(matches);
                adapter.notifyDataSetChanged();
                grid.setSelection(0);
                status.setText(normalized.length() < 2 ? "Explore o catálogo ou digite pelo menos 2 letras"
                        : matches.isEmpty() ? "Nenhum resultado encontrado. Tente outro título."
                        : matches.size() + " resultados");
            });
        });
    }

    /**
     * closed is set first so queued runnables bail out, and generation is bumped to invalidate
     * in-flight scans. The handler is then cleared of the debounced filter and queued result
     * posts, and the worker is interrupted. The key set is copied because cancel removes entries
     * from requests.
     */
    void cleanup() {
        closed = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        sessions.remove(activity);
        for (ImageView image : new ArrayList<>(requests.keySet())) cancel(image);
        if (!activity.isDestroyed()) {
            // Looks up the activity's tv_search view by resource name at runtime; if none is
            // found, nothing is focused.
            View search = activity.findViewById(activity.getResources().getIdentifier("tv_search", "id", activity.getPackageName()));
            if (search != null) search.requestFocus();
        }
    }

    public static void destroy(Activity activity) {
        VisualSearch session = sessions.get(activity);
        // Dismissing fires cleanup, which also removes this session from sessions.
        if (session != null && session.dialog != null) session.dialog.dismiss();
    }

    void cancel(ImageView image) {
        if (image == null) return;
        // The mapping is removed before dispose, so a request is disposed of at most once, and
        // dispose errors are ignored.
        Object request = requests.remove(image);
        if (request == null) return;
        try {
            Reflect.call(request, "dispose");
        } catch (Exception ignored) {
        }
    }

    void cover(ImageView image, Object item) {
        // Cancels the old request and clears the image first, so a reused card never shows the
        // previous item's poster.
        cancel(image);
        image.setImageDrawable(null);
        try {
            Object source = Reflect.get(item, "data");
            // URL fallback: getIcon for live items and getImageUrl for others, then getStreamIcon,
            // then getLogoUrl. When all are empty, the card stays blank over its placeholder text.
            String url = value(source, field(item, "kind").equals("live") ? "getIcon" : "getImageUrl");
            if (url.isEmpty()) url = value(source, "getStreamIcon");
            if (url.isEmpty()) url = value(source, "getLogoUrl");
            if (url.isEmpty()) return;
            // Builds a Coil ImageRequest by reflection, targeting this view and sized to the card
            // width by 172 dp; the enqueued result is stored so cancel can dispose of it.
            Object builder = Reflect.type("coil.request.ImageRequest$Builder")
                    .getConstructor(Context.class).newInstance(activity);
            Reflect.call(builder, "data", url);
            Reflect.call(builder, "target", image);
            Reflect.call(builder, "size", cardWidth, dp(172));
            Object loader = invoke("coil.Coil", "imageLoader", activity);
            requests.put(image, Reflect.call(loader, "enqueue", Reflect.call(builder, "build")));
        } catch (Exception ignored) {
            Log.w("VisualSearch", "Poster unavailable");
        }
    }

    /**
     * Finds the first ImageView inside the card_bbb view and fits it once the current layout pass
     * runs, then again on every layout change of that image.
     */
    public static void fitSpotify(View frame) {
        if (frame == null) return;
        ImageView image = findImage(frame.findViewById(frame.getResources()
                .getIdentifier("card_bbb", "id", frame.getContext().getPackageName())));
        if (image == null) return;
        // Stretches the upper 252/270 of the drawable over the whole view
        Runnable fit = () -> {
            Drawable drawable = image.getDrawable();
            // Skipped until both the drawable and the view size are known; the layout listener
            // retries later.
            if (drawable == null || image.getWidth() == 0 || image.getHeight() == 0) return;
            Matrix matrix = new Matrix();
            // With a 300×270 drawable in a 600×504 view, the source rect is 300×252, scaled 2× in
            // each direction.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight() * 252f / 270f),
                    new RectF(0, 0, image.getWidth(), image.getHeight()), Matrix.ScaleToFit.FILL);
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(matrix);
        };
        image.post(fit);
        // The tag guard adds the layout listener only once per image even if fitSpotify runs
        // again, and replaces any earlier tag on the view.
        if (!"spotify_frame_fitted".equals(image.getTag())) {
            image.setTag("spotify_frame_fitted");
            image.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> fit.run());
        }
    }

    /**
     * Depth-first search that returns the first ImageView found, or null when none exists or view
     * is null.
     */
    static ImageView findImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Adapter over results; an item's id is just its position.
     */
    final class Posters extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            LinearLayout card;
            // A card's views are built only when there is no recycled view; later binds find its
            // parts by tag.
            if (recycled == null) {
                card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(3), dp(3), dp(3), dp(8));
                card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(226)));

                FrameLayout frame = new FrameLayout(activity);
                frame.setBackground(shape(0xFF222936, 0xFF222936));
                frame.setClipToOutline(true);
                TextView placeholder = text("SEM CAPA", 12, 0xFF818996);
                placeholder.setGravity(Gravity.CENTER);
                frame.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView image = new ImageView(activity);
                image.setTag("poster");
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                card.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(158)));

                TextView name = text("", 13, 0xFFFFFFFF);
                name.setTag("title");
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(dp(5), dp(6), dp(5), 0);
                card.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
                TextView info = text("", 10, 0xFFFFB64C);
                info.setTag("meta");
                info.setPadding(dp(5), dp(3), dp(5), 0);
                card.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
            } else {
                card = (LinearLayout) recycled;
            }
            // Resets the background on every bind, so a reused card that was highlighted at
            // another position does not stay highlighted.
            card.setBackground(shape(0xFF141922, 0xFF30343E));
            Object item = results.get(position);
            String title = field(item, "title");
            String type = field(item, "kind");
            ((TextView) card.findViewWithTag("title")).setText(title);
            ((TextView) card.findViewWithTag("meta")).setText(type.equals("live") ? "CANAL AO VIVO"
                    : type.equals("series") ? "SÉRIE" : "FILME");
            card.setContentDescription((type.equals("live") ? "Canal "
                    : type.equals("series") ? "Série " : "Filme ") + title);
            ImageView image = (ImageView) card.findViewWithTag("poster");
            // Live channels use FIT_CENTER so the whole icon shows, and other kinds crop to fill
            // the frame.
            image.setScaleType(type.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            cover(image, item);
            return card;
        }
    }
}
