/*
 * Helpers for the catalog search screen. They track one search dialog per activity, submit work to
 * executors and fold text so matching ignores case, accents and punctuation, with an LRU cache of
 * folded strings. Filtering is debounced on the main thread: the activity's applyFilters is called
 * by reflection once its rvGrid is not computing a layout. State lives in static weak maps keyed
 * by activity, so register must follow showing a dialog for canOpen to see it, and debounce and
 * cancel share FILTERS.
 */
package com.renbelio.ottpro.perf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/** Shared layout-safe search helpers for the catalog screen. */
public final class SearchSafety {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let finished activities be collected, and the dialog is held weakly too.
     */
    private static final WeakHashMap<Activity, WeakReference<AlertDialog>> SEARCHES =
            new WeakHashMap<>();
    private static final WeakHashMap<Activity, Runnable> FILTERS = new WeakHashMap<>();
    private static final Pattern MARKS = Pattern.compile("\\p{M}");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * The budget is in approximate bytes. sizeOf counts two bytes per char plus 64, so a 4-char
     * key with a 4-char value costs (4+4)*2+64 = 80.
     */
    private static final LruCache<String, String> NAMES =
            new LruCache<String, String>(512 * 1024) {
                @Override protected int sizeOf(String key, String value) {
                    return (key.length() + value.length()) * 2 + 64;
                }
            };

    private SearchSafety() { }
    public static boolean canOpen(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        WeakReference<AlertDialog> current = SEARCHES.get(activity);
        AlertDialog dialog = current == null ? null : current.get();
        // A new search may open unless the activity is going away or its registered dialog is
        // still on screen.
        return dialog == null || !dialog.isShowing();
    }

    public static void register(Activity activity, AlertDialog dialog) {
        SEARCHES.put(activity, new WeakReference<>(dialog));
    }

    public static void execute(ExecutorService executor, Runnable command) {
        if (executor.isShutdown()) return;
        try {
            executor.execute(command);
        } catch (RejectedExecutionException error) {
            // A rejection that comes because the executor shut down between the check and the
            // submit is dropped; any other rejection propagates.
            if (!executor.isShutdown()) throw error;
        }
    }

    public static String fold(String value) {
        if (value == null || value.isEmpty()) return "";
        String cached = NAMES.get(value);
        if (cached != null) return cached;
        // NFKD splits accented letters into a base letter and combining marks. The marks are then
        // stripped, along with anything that is not a letter or digit, so "Ação 2!" becomes
        // "acao2".
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFKD);
        String folded = SEPARATORS.matcher(MARKS.matcher(decomposed.toLowerCase(Locale.ROOT)).replaceAll(""))
                .replaceAll("");
        NAMES.put(value, folded);
        return folded;
    }

    public static boolean matches(CharSequence value, CharSequence query, boolean folded) {
        if (value == null || query == null) return false;
        String needle = query.toString();
        // A blank query matches everything, while a query that folds to nothing, such as "!!",
        // matches nothing.
        if (needle.trim().isEmpty()) return true;
        String target = fold(needle);
        return !target.isEmpty() && fold(value.toString()).contains(target);
    }

    public static boolean contains(CharSequence value, CharSequence query, boolean ignoreCase) {
        if (value == null || query == null) return false;
        String source = value.toString();
        String target = query.toString();
        // An empty query matches at index 0, and a query longer than the value never enters the
        // loop, so it returns false.
        for (int index = 0; index <= source.length() - target.length(); index++)
            if (source.regionMatches(ignoreCase, index, target, 0, target.length())) return true;
        return false;
    }

    /** Copies the list without its null entries. */
    public static List clean(List rows) {
        ArrayList valid = new ArrayList(rows == null ? 0 : rows.size());
        if (rows == null) return valid;
        for (Object row : rows) if (row != null) valid.add(row);
        return valid;
    }

    /** Delays filtering, restarting on each call, and retries while the grid is computing a layout. */
    public static void debounce(Activity activity) {
        // Cancelling the pending runnable restarts the 180 ms wait on each keystroke.
        Runnable previous = FILTERS.remove(activity);
        if (previous != null) MAIN.removeCallbacks(previous);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        WeakReference<Activity> owner = new WeakReference<>(activity);
        Runnable runnable = new Runnable() {
            @Override public void run() {
                Activity target = owner.get();
                // Only the runnable currently registered for the activity may run; superseded ones
                // exit here.
                if (target == null || FILTERS.get(target) != this) return;
                if (target.isFinishing() || target.isDestroyed()) { FILTERS.remove(target); return; }
                try {
                    Field gridField = target.getClass().getDeclaredField("rvGrid");
                    gridField.setAccessible(true);
                    Object grid = gridField.get(target);
                    if (grid != null && Boolean.TRUE.equals(grid.getClass().getMethod("isComputingLayout").invoke(grid))) {
                        // Reposts itself every 16 ms while the grid is laying out, and keeps its
                        // FILTERS entry so cancel can still stop it.
                        MAIN.postDelayed(this, 16L);
                        return;
                    }
                    // Removed before the call, so a debounce made during applyFilters registers a
                    // fresh entry that this run leaves alone.
                    FILTERS.remove(target);
                    Method applyFilters = target.getClass().getDeclaredMethod("applyFilters");
                    applyFilters.setAccessible(true);
                    applyFilters.invoke(target);
                } catch (ReflectiveOperationException error) {
                    FILTERS.remove(target);
                    // Unwraps the invocation wrapper to reach the exception applyFilters threw.
                    Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                    Log.e("CatalogSearch", "Filter failed", cause);
                    // A "computing a layout" failure starts a new debounce instead of failing.
                    // Other runtime exceptions and errors are rethrown as they are, and checked
                    // causes are wrapped.
                    if (cause instanceof IllegalStateException
                            && String.valueOf(cause.getMessage()).contains("computing a layout")) {
                        debounce(target);
                        return;
                    }
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
            }
        };
        FILTERS.put(activity, runnable);
        MAIN.postDelayed(runnable, 180L);
    }
    public static void cancel(Activity activity) {
        Runnable runnable = FILTERS.remove(activity);
        if (runnable != null) MAIN.removeCallbacks(runnable);
    }
}
