/*
 * Wires the Home search view to the visual search screen and holds the parts of a catalog search
 * dialog. loadCatalog builds searchable items from the cached live, movie and series lists,
 * skipping adult ones. filter matches typed text against those items on an executor. A counter
 * shared with onDismiss lets only the newest query update the list, and open starts the player or
 * detail screen for a chosen item. liveKey handles remote keys in the live player. Other classes'
 * members are reached by name through reflection, and the callers catch any failure.
 */
package com.renbelio.ottpro.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renbelio.ottpro.perf.SearchSafety;
import com.renbelio.ottpro.pro.VisualSearch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/** Controles adicionais da Home: busca e teclas do player ao vivo. */
public final class HomeTools {
    private static final String BASE = "com.renbelio.ottpro.";

    private HomeTools() {}

    /**
     * The view id is resolved by name at runtime; if the current layout has no tv_search view,
     * nothing is wired.
     */
    public static void install(Activity activity) {
        int id = activity.getResources().getIdentifier("tv_search", "id", activity.getPackageName());
        View search = activity.findViewById(id);
        if (search != null) search.setOnClickListener(v -> search(activity));
    }

    /**
     * One searchable entry: data is the raw cache object that open later reads getters from, and
     * kind is "live", "vod" or "series" as set by loadCatalog.
     */
    static final class Item {
        final Object data;
        final String kind;
        final String title;
        final String key;

        Item(Object data, String kind, String title) {
            this.data = data;
            this.kind = kind;
            this.title = title;
            // The key is what queries are matched against, using contains, so both sides go
            // through the same fold.
            this.key = fold(title);
        }

        @Override
        public String toString() {
            // Any kind other than live or series, including "vod", shows FILME; e.g. kind "series"
            // with title "X" gives "SÉRIE  ·  X", the text an ArrayAdapter row displays.
            String badge = kind.equals("live") ? "CANAL" : kind.equals("series") ? "SÉRIE" : "FILME";
            return badge + "  ·  " + title;
        }
    }

    private static String fold(String s) {
        return SearchSafety.fold(s);
    }

    /**
     * Delegates entirely to VisualSearch.show.
     */
    public static void search(Activity activity) {
        VisualSearch.show(activity);
    }

    // Filtra o catálogo fora da thread principal; só a consulta mais recente atualiza a lista.
    private static void filter(int[] requestId, EditText input, boolean[] catalogReady, ExecutorService executor,
            ArrayList<Item> items, Activity activity, AlertDialog dialog, ArrayList<Item> visible,
            ArrayAdapter<Item> adapter, TextView status) {
        // requestId is a one-element array shared with the UI callback and onDismiss. It is bumped
        // before the ready check, so a query typed before the catalog loads still invalidates
        // older pending results.
        int id = ++requestId[0];
        String query = fold(input.getText().toString().trim());
        if (!catalogReady[0]) return;
        SearchSafety.execute(executor, () -> {
            ArrayList<Item> matches = new ArrayList<>();
            // Queries shorter than 2 characters produce an empty match list, so the list is
            // cleared and the hint is shown; e.g. "a" gives status "Digite pelo menos 2 letras.".
            if (query.length() >= 2) {
                for (Item item : items) {
                    // Checking interruption per item lets executor.shutdownNow stop a long scan;
                    // an interrupted scan posts nothing.
                    if (Thread.currentThread().isInterrupted()) return;
                    if (item.key.contains(query)) matches.add(item);
                }
            }
            activity.runOnUiThread(() -> {
                // Late results are dropped: typing "ab" then "abc" gives ids 1 and 2, so a result
                // arriving for id 1 fails this check.
                if (!dialog.isShowing() || id != requestId[0]) return;
                visible.clear();
                visible.addAll(matches);
                adapter.notifyDataSetChanged();
                status.setText(query.length() < 2
                        ? "Digite pelo menos 2 letras."
                        : matches.isEmpty()
                        ? "Nenhum resultado encontrado."
                        : matches.size() + " resultados");
            });
        });
    }

    private static void onItemClick(Activity activity, ArrayList<Item> visible, AlertDialog dialog,
            AdapterView<?> parent, View view, int position, long rowId) {
        // open may throw on a failed reflective call or a non-numeric id. The dialog is dismissed
        // only after open succeeds; otherwise it stays open and a toast is shown.
        try {
            open(activity, visible.get(position));
            dialog.dismiss();
        } catch (Exception e) {
            Toast.makeText(activity, "Não foi possível abrir este item.", Toast.LENGTH_LONG).show();
        }
    }

    // Invalida buscas pendentes e encerra o executor ao fechar o diálogo.
    private static void onDismiss(int[] requestId, Handler handler, ExecutorService executor,
            DialogInterface dialogInterface) {
        // The bump makes any in-flight result fail its id check. Clearing the handler drops a
        // pending debounced filter, and shutdownNow interrupts running scans.
        requestId[0]++;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    // Monta a lista pesquisável a partir do cache, ignorando categorias e títulos adultos.
    private static void loadCatalog(ArrayList<Item> items, Activity activity, AlertDialog dialog,
            boolean[] catalogReady, TextView status, Runnable apply) {
        try {
            // The cache and prefs objects come from static INSTANCE and Companion fields; results
            // reach the UI only through runOnUiThread.
            Object cache = Class.forName("com.renbelio.ottpro.data.RenbeLioCache")
                    .getField("INSTANCE").get(null);
            Object prefs = Class.forName("com.renbelio.ottpro.data.SessionPrefs")
                    .getField("Companion").get(null);
            Method isAdult = prefs.getClass().getMethod("isAdult", String.class);

            // Each row holds the kind, the list getter and the category getter, read below as
            // source[0], source[1] and source[2].
            String[][] sources = new String[][]{
                    {"live", "getLiveAll", "getLiveCategories"},
                    {"vod", "getVodCatalog", "getVodCategories"},
                    {"series", "getSeriesCatalog", "getSeriesCategories"}
            };

            for (String[] source : sources) {
                // Adult category ids are collected per source, so an id only excludes items of
                // that same source.
                Set<String> adultCats = new HashSet<>();
                List<?> cats = (List<?>) call(cache, source[2]);
                if (cats != null) {
                    for (Object c : cats) {
                        if ((boolean) isAdult.invoke(prefs, str(c, "getCategoryName")))
                            adultCats.add(str(c, "getCategoryId"));
                    }
                }

                List<?> list = (List<?>) call(cache, source[1]);
                // A null item list skips the source; a null category list only means no category
                // filtering.
                if (list == null) continue;
                Set<String> ids = new HashSet<>();
                for (Object raw : list) {
                    // Returning here posts nothing, so catalogReady stays false and the status
                    // keeps its earlier text.
                    if (Thread.currentThread().isInterrupted()) return;
                    String name = str(raw, source[0].equals("live") ? "getName" : "getTitle");
                    // Duplicates by getId within a source are skipped, keeping the first. Null ids
                    // become "", so only the first item with a null id is kept.
                    if (!ids.add(str(raw, "getId"))) continue;
                    if (adultCats.contains(str(raw, "getCategoryId"))) continue;
                    // Titles are also checked by isAdult, in addition to their category.
                    if ((boolean) isAdult.invoke(prefs, name)) continue;
                    items.add(new Item(raw, source[0], name));
                }
            }

            activity.runOnUiThread(() -> {
                // If the dialog has already closed, the ready flag is never set.
                if (!dialog.isShowing()) return;
                catalogReady[0] = true;
                // An empty catalog only shows a message; apply runs only when there is at least
                // one item.
                if (items.isEmpty()) {
                    status.setText("O catálogo ainda não carregou. Aguarde e tente novamente.");
                } else {
                    apply.run();
                }
            });
        } catch (Exception e) {
            // Items added before a failure stay in the list, but catalogReady remains false, so
            // filter returns early.
            activity.runOnUiThread(() -> {
                if (dialog.isShowing()) {
                    status.setText("Não foi possível preparar o catálogo. Volte à Home e tente novamente.");
                }
            });
        }
    }

    private static void open(Activity activity, Item item) throws Exception {
        Intent intent = new Intent();
        // getId must parse as an int; otherwise NumberFormatException propagates to onItemClick.
        int id = Integer.parseInt(str(item.data, "getId"));
        if (item.kind.equals("live")) {
            intent.setClassName(activity, "com.renbelio.ottpro.ui.player.LivePlayerActivity");
            intent.putExtra("extra_channel_id", id);
        } else {
            // Movies and series share the detail screen; null getters arrive as "" extras through
            // str.
            intent.setClassName(activity, "com.renbelio.ottpro.ui.vod.VodDetailActivity");
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_kind", item.kind);
            intent.putExtra("extra_title", item.title);
            intent.putExtra("extra_image", str(item.data, "getImageUrl"));
            intent.putExtra("extra_category_id", str(item.data, "getCategoryId"));
            intent.putExtra("extra_rating", str(item.data, "getRating"));
            intent.putExtra("extra_year", str(item.data, "getYear"));
        }
        activity.startActivity(intent);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and invokes them with no
     * arguments.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }

    private static String str(Object target, String method) throws Exception {
        Object value = call(target, method);
        // Null values become "", so absent ids, names and category ids compare as empty strings.
        return value == null ? "" : value.toString();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses;
        // setAccessible allows private fields.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void method(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Like field, this searches only the runtime class's own declarations, and the return
        // value is discarded.
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(target, args);
    }

    /**
     * Returns true when the key is consumed. While the channel catalog is visible, or on any
     * reflective failure, it returns false so normal key handling runs.
     */
    public static boolean liveKey(Activity activity, KeyEvent event) {
        try {
            if ((boolean) field(activity, "catalogVisible")) return false;
            int code = event.getKeyCode();
            boolean center = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
            boolean menu = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MENU;
            if (!center && !menu) return false;
            // Key-up events and repeats of the handled keys are consumed without action, so
            // holding the key toggles the favorite once per press; e.g. ACTION_UP for ENTER
            // returns true and does nothing.
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return true;
            if (center) {
                Object current = field(activity, "playing");
                // With nothing playing, the key is still consumed.
                if (current == null) return true;
                Object session = field(activity, "session");
                int id = Integer.parseInt(str(current, "getId"));
                Method toggle = session.getClass().getMethod("toggleFavorite", String.class, int.class);
                // The boolean returned by toggleFavorite picks the toast: true shows the added
                // message, false the removed one.
                boolean added = (boolean) toggle.invoke(session, "live", id);
                Toast.makeText(activity, added ? "★ Canal adicionado aos favoritos"
                        : "Canal removido dos favoritos", Toast.LENGTH_SHORT).show();
            } else {
                // The catalog is made visible before focus moves to the current channel inside it.
                method(activity, "setCatalogVisible", new Class[]{boolean.class}, true);
                method(activity, "focusCurrentChannel", new Class[]{});
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
