/*
 * Refreshes the category and stream catalogs in the background when a home activity is entered or
 * when the app comes back from the background, reaching app classes by name through Reflect. The
 * enter method creates the single instance and registers it for activity lifecycle callbacks. The
 * refresh method reads the session credentials and active DNS, then hands the work to fetch on one
 * worker thread. Each cache write is posted back to the main thread through apply. The flags
 * background, pending and running decide whether a refresh starts now or waits; a finished run
 * reports its tally and starts a waiting refresh only while the app is in the foreground.
 */
package com.renbelio.ottpro.smart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class CatalogRefresh implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until the first enter call; every later call reuses this object.
     */
    static CatalogRefresh instance;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued fetches one after another, and the running flag keeps a second
     * fetch from being queued while one is in flight.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * runs goes up when a fetch is scheduled and completed goes up when its result is posted, so
     * the two differ only while a fetch is in flight; lastResult holds the latest status text.
     */
    public static volatile int completed; public static volatile int runs; public static volatile String lastResult = "";
    /**
     * The identity-based sets compare activities by reference; homes.add returning false for an
     * activity already present is what makes enter skip a repeat refresh.
     */
    final Context context; final Set<Activity> started = Collections.newSetFromMap(new IdentityHashMap<>()); final Set<Activity> homes = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * background means 1.5 s have passed after a pause with no resume; pending means a refresh is
     * owed; running means a fetch has been scheduled and has not posted its result yet.
     */
    boolean background; boolean pending; boolean running;
    /**
     * Posted with a delay on pause and cancelled on resume, so a quick switch between activities
     * never marks the app as backgrounded.
     */
    final Runnable markBackground = () -> background = true;

    CatalogRefresh(Activity activity) { context = activity.getApplicationContext(); started.add(activity); homes.add(activity); }

    /**
     * The first call creates, registers and refreshes. While in the background it only records the
     * activity and owes a refresh. In the foreground it refreshes only for an activity not yet in
     * homes, or when a refresh is owed; entering the same activity twice with nothing pending does
     * nothing.
     */
    public static void enter(Activity activity) {
        if (instance == null) {
            instance = new CatalogRefresh(activity); activity.getApplication().registerActivityLifecycleCallbacks(instance); instance.refresh(activity);
        } else if (instance.background) { instance.homes.add(activity); instance.pending = true; }
        else if (instance.homes.add(activity) || instance.pending) { instance.refresh(activity); }
    }

    void refresh(Activity cause) {
        // A call during a run is not lost: pending makes the finishing run call refresh again.
        if (running) { pending = true; return; }
        // Cleared before the credential check, so a missing login drops the owed refresh instead
        // of retrying it later.
        pending = false;
        try {
            Class<?> prefsType = Reflect.type("com.renbelio.ottpro.data.SessionPrefs");
            Object prefs = prefsType.getConstructor(Context.class).newInstance(context);
            String username = (String) Reflect.call(prefs, "getUsername"); String password = (String) Reflect.call(prefs, "getPassword");
            String dns = (String) Reflect.call(Reflect.singleton("com.renbelio.ottpro.data.AppConfigRenbeLio"), "getActiveDns");
            // Returning here leaves running false and shows no toast; any exception during the
            // lookups is swallowed by the catch below with the same effect.
            if (username.isEmpty() || password.isEmpty() || dns.isEmpty()) return;
            // running is set before scheduling, so any refresh call until the result is posted
            // only marks pending.
            running = true; runs++; lastResult = "Atualizando"; Toast.makeText(context, "Atualizando catálogos…", Toast.LENGTH_SHORT).show();
            worker.execute(() -> fetch(prefs, dns, username, password));
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the worker thread; network calls block here while cache writes go through apply on
     * the main thread.
     */
    void fetch(Object prefs, String dns, String username, String password) {
    // Counts the stream catalogs published, from 0 to 3; category lists never change it.
    int ok = 0;
        try {
            Object cache = Reflect.singleton("com.renbelio.ottpro.data.RenbeLioCache");
            Object api = Reflect.call(Reflect.singleton("com.renbelio.ottpro.data.remote.StudioTonnyRetrofitClientLiveCode"), "createService", Reflect.type("com.renbelio.ottpro.data.remote.XtreamServiceTonnySlc"), dns);
            // Each row gives the service method, the action argument and the cache setter; an
            // empty list or a failure leaves that category cache untouched.
            String[][] settings = {{"getLiveCategories", "get_live_categories", "setLiveCategories"}, {"getVodCategories", "get_vod_categories", "setVodCategories"}, {"getSeriesCategories", "get_series_categories", "setSeriesCategories"}};
            for (String[] setting : settings) {
                try {
                    Object response = suspend(api, setting[0], username, password, setting[1]);
                    java.util.List<?> categories = body(response); if (!categories.isEmpty()) { apply(prefs, dns, username, password, () -> Reflect.call(cache, setting[2], categories)); }
                } catch (Exception ignored) {}
            }
            // Only the three stream catalogs count towards the result
            for (String type : new String[]{"LIVE", "VOD", "SERIES"}) {
                try {
                    // Stream calls take username, password, action and a trailing null before the
                    // continuation that suspend appends.
                    Object response = suspend(api, type.equals("LIVE") ? "getLiveStreams" : type.equals("VOD") ? "getVodStreams" : "getSeries", username, password, type.equals("LIVE") ? "get_live_streams" : type.equals("VOD") ? "get_vod_streams" : "get_series", null);
                    java.util.List<?> source = body(response); java.util.List<Object> mapped = new java.util.ArrayList<>();
                    Class<?> models = Reflect.type("com.renbelio.ottpro.data.model.TonnyXtreamModelsKt");
                    // toLiveChannel and toCatalogItem are called on the class, so Reflect.call
                    // invokes them with a null receiver; items that map to null are dropped.
                    for (Object item : source) { Object value = Reflect.call(models, type.equals("LIVE") ? "toLiveChannel" : "toCatalogItem", item); if (value != null) mapped.add(value); }
                    // An empty result publishes nothing and does not count, so the previous cached
                    // list stays in place.
                    if (!mapped.isEmpty()) { apply(prefs, dns, username, password, () -> {
                        if (type.equals("LIVE")) Reflect.call(cache, "setLiveAll", mapped);
                        else {
                            // Reads the static field named VOD or SERIES from ContentType.
                            Object kind = Reflect.type("com.renbelio.ottpro.data.model.ContentType").getField(type).get(null);
                            ((Map<?,?>) Reflect.get(cache, type.equals("SERIES") ? "seriesByCategory" : "vodByCategory")).clear();
                            Reflect.call(cache, "putCategoryCache", kind, "all", mapped);
                            if (type.equals("SERIES")) {
                                // Keeps the series whose getCategoryId is in novelaCategoryIds;
                                // with ids {5}, an item in category 5 goes into the novelas list
                                // and an item in category 7 does not.
                                java.util.Set<?> ids = (java.util.Set<?>) Reflect.call(cache, "novelaCategoryIds"); java.util.List<Object> novelas = new java.util.ArrayList<>();
                                for (Object item : mapped) if (ids.contains(Reflect.call(item, "getCategoryId"))) novelas.add(item);
                                Reflect.call(cache, "setNovelasCatalog", novelas);
                            }
                        }
                    }); ok++; }
                } catch (Exception ignored) { Log.w("CatalogRefresh", "One catalog could not be refreshed"); }
            }
        } catch (Exception ignored) { Log.w("CatalogRefresh", "Refresh unavailable; kept cached catalogs"); }
        // The status text comes from the count: 3 gives full success, 1 or 2 gives partial, 0
        // gives server unavailable. When backgrounded, pending stays set so onActivityResumed
        // picks it up.
        int finalOk = ok; main.post(() -> { running = false; completed++; lastResult = finalOk == 3 ? "Catálogos atualizados" : finalOk > 0 ? "Atualização parcial; listas anteriores preservadas" : "Servidor indisponível; listas anteriores preservadas"; Log.i("CatalogRefresh", "Finished: " + finalOk + "/3 catalogs"); if (!background) Toast.makeText(context, lastResult, Toast.LENGTH_SHORT).show(); if (pending && !background) refresh(null); });
    }

    interface Job { void run() throws Exception; }
    /**
     * Runs the job on the main thread only if the DNS, username and password still match those the
     * fetch started with. The worker waits up to 20 s; a timeout, a changed session or a failing
     * job throws, and the stream catalog is then not counted. It must be called off the main
     * thread, since the posted task cannot run while the main thread is waiting here.
     */
    void apply(Object prefs, String dns, String username, String password, Job job) throws Exception {
        CountDownLatch done = new CountDownLatch(1); Throwable[] failure = new Throwable[1];
        main.post(() -> { try { if (!dns.equals((String) Reflect.call(Reflect.singleton("com.renbelio.ottpro.data.AppConfigRenbeLio"), "getActiveDns")) || !username.equals(Reflect.call(prefs, "getUsername")) || !password.equals(Reflect.call(prefs, "getPassword"))) throw new IllegalStateException("Session changed"); job.run(); } catch (Throwable t) { failure[0] = t; } finally { done.countDown(); } });
        if (!done.await(20, TimeUnit.SECONDS) || failure[0] != null) throw new IllegalStateException("Catalog publication failed");
    }
    /**
     * A failed response throws; a body that is not a List becomes an empty list, which callers
     * treat as no data.
     */
    static List<?> body(Object response) throws Exception { if (!(Boolean) Reflect.call(response, "isSuccessful")) throw new IllegalStateException("Server rejected request"); Object value = Reflect.call(response, "body"); return value instanceof List ? (List<?>) value : Collections.emptyList(); }
    /**
     * Calls a Kotlin suspend function from Java by passing a proxy Continuation as the last
     * argument. A value returned without suspending comes back at once. Otherwise the call waits
     * up to 70 s for resumeWith; throwOnFailure rethrows a failed Result, and a successful one is
     * returned as the value.
     */
    static Object suspend(Object target, String name, Object... args) throws Exception {
        Class<?> continuationType = Reflect.type("kotlin.coroutines.Continuation"); CountDownLatch done = new CountDownLatch(1); Object[] outcome = new Object[1];
        // getContext returns the empty coroutine context; resumeWith stores its argument and
        // releases the latch; any other method returns null.
        Object continuation = Proxy.newProxyInstance(continuationType.getClassLoader(), new Class<?>[]{continuationType}, (proxy, method, values) -> { if (method.getName().equals("getContext")) return Reflect.singleton("kotlin.coroutines.EmptyCoroutineContext"); if (method.getName().equals("resumeWith")) { outcome[0] = values[0]; done.countDown(); } return null; });
        Object[] callArgs = Arrays.copyOf(args, args.length + 1); callArgs[args.length] = continuation; Object result = Reflect.call(target, name, callArgs);
        // The suspension marker is compared by reference to tell a direct result from a pending
        // one.
        Object suspended = Reflect.call(Reflect.type("kotlin.coroutines.intrinsics.IntrinsicsKt"), "getCOROUTINE_SUSPENDED"); if (result != suspended) return result;
        if (!done.await(70, TimeUnit.SECONDS)) throw new java.util.concurrent.TimeoutException(); Reflect.call(Reflect.type("kotlin.ResultKt"), "throwOnFailure", outcome[0]); return outcome[0];
    }

    @Override public void onActivityStarted(Activity activity) { started.add(activity); }
    @Override public void onActivityStopped(Activity activity) { started.remove(activity); }
    /**
     * A resume within 1.5 s of a pause cancels the background mark. Returning from the background
     * owes a refresh, which runs only when the resumed activity's class name contains HomeActivity
     * or PlayerActivity.
     */
    @Override public void onActivityResumed(Activity activity) { main.removeCallbacks(markBackground); if (background) { background = false; pending = true; } if (pending && (activity.getClass().getName().contains("HomeActivity") || activity.getClass().getName().contains("PlayerActivity"))) refresh(activity); }
    /**
     * Dropping a destroyed activity from homes lets a new instance of it count as new in enter.
     */
    @Override public void onActivityDestroyed(Activity activity) { started.remove(activity); homes.remove(activity); }
    /**
     * Re-arming on each pause measures the 1.5 s from the latest pause.
     */
    @Override public void onActivityPaused(Activity activity) { main.removeCallbacks(markBackground); main.postDelayed(markBackground, 1500); }
    @Override public void onActivityCreated(Activity a, android.os.Bundle s) {} @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle s) {}
}
