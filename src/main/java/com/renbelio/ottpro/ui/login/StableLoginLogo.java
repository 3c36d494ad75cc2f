/*
 * Shows a panel's login logo and keeps a small thumbnail of the last loaded logo so it can appear
 * at once on the next start. `show` resolves the server logo against the panel (HTTPS only), or
 * else uses the remembered source. It shows the cached preview or the default drawable, then sends
 * a Coil request whose target is a new instance tagged on the view. `onSuccess` redraws the result
 * into a bitmap of at most 768×384. A single-thread writer stores it as a Base64 PNG. A static
 * `revision` counter, held under the class lock, cancels pending writes when the key changes or
 * the cache is cleared.
 */
package com.renbelio.ottpro.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.widget.ImageView;

import coil.Coil;
import coil.request.ImageRequest;
import coil.target.Target;

import com.renbelio.ottpro.R;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StableLoginLogo implements Target {
    /**
     * This view tag holds the request currently bound to the view, which is how stale callbacks
     * are detected.
     */
    private static final int TAG = R.id.iv_logo;
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private static Bitmap preview;
    /**
     * Set after the first attempt, so the stored thumbnail is decoded at most once per process.
     */
    private static boolean read;
    private static int revision;
    private static String activeKey = "", previewKey = "";

    private final ImageView view;
    private final SharedPreferences prefs;
    private final String panel, url, key;
    /**
     * Set by `onError`, so a later `show` with the same key tries again instead of returning
     * early.
     */
    private boolean failed;

    private StableLoginLogo(ImageView view, SharedPreferences prefs, String panel, String url, String key) {
        this.view = view;
        this.prefs = prefs;
        this.panel = panel;
        this.url = url;
        this.key = key;
    }

    private static String resolve(String panel, String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            // The trailing slash makes a relative logo path resolve under the panel path instead
            // of replacing its last segment.
            URL base = new URL(panel.endsWith("/") ? panel : panel + "/");
            URL logo = new URL(base, raw.trim());
            // Any non-HTTPS result resolves to "", which sends `show` to its fallback or the
            // default drawable.
            return "https".equalsIgnoreCase(logo.getProtocol()) ? logo.toExternalForm() : "";
        } catch (MalformedURLException ignored) {
            return "";
        }
    }

    public static void show(ImageView view, String serverLogo, String panel, boolean remember) {
        if (view == null || panel == null) return;
        SharedPreferences prefs = view.getContext().getSharedPreferences("login_logo_preview", Context.MODE_PRIVATE);
        String source = resolve(panel, serverLogo);
        boolean serverProvidedNone = serverLogo == null || serverLogo.trim().isEmpty();
        // The remembered source is reused only for the same panel. It is not reused when
        // `remember` is set and the server sent no logo, because that case clears the cache below.
        if (source.isEmpty() && (!remember || !serverProvidedNone) && panel.equals(prefs.getString("panel", "")))
            source = prefs.getString("source", "");
        String key = panel + "\n" + source;
        StableLoginLogo current = (StableLoginLogo) view.getTag(TAG);
        // The same key that has not failed is already displayed or loading, so nothing is
        // requested again.
        if (current != null && current.key.equals(key) && !current.failed) return;
        if (!read) {
            read = true;
            String encoded = prefs.getString("thumbnail", "");
            String persistedSource = prefs.getString("source", "");
            if (!persistedSource.isEmpty() && !encoded.isEmpty()) {
                try {
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    // This returns null for data that is not an image. Invalid Base64 throws the
                    // exception that is swallowed below.
                    preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    previewKey = prefs.getString("panel", "") + "\n" + persistedSource;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        StableLoginLogo request = new StableLoginLogo(view, prefs, panel, source, key);
        view.setTag(TAG, request);
        synchronized (StableLoginLogo.class) {
            // A new key increments `revision`, so a thumbnail write queued for the previous key
            // will not commit.
            if (!activeKey.equals(key)) {
                revision++;
                activeKey = key;
            }
        }
        if (source.isEmpty()) {
            view.setImageResource(R.drawable.logo_ott_player);
            // Clearing also increments `revision`, so a write already queued cannot bring back the
            // removed thumbnail.
            if (remember && serverProvidedNone) synchronized (StableLoginLogo.class) {
                revision++;
                preview = null;
                previewKey = "";
                prefs.edit().remove("thumbnail").remove("source").remove("panel").apply();
            }
            return;
        }
        // On a retry with the same key, the image already on screen stays until the new load
        // arrives.
        if (current == null || !current.key.equals(key)) {
            Bitmap cached = key.equals(previewKey) ? preview : null;
            if (cached == null) view.setImageResource(R.drawable.logo_ott_player);
            else view.setImageBitmap(cached);
        }
        ImageRequest imageRequest = new ImageRequest.Builder(view.getContext())
                .data(source)
                .size(768, 384)
                .crossfade(false)
                .target(request)
                .build();
        Coil.imageLoader(view.getContext()).enqueue(imageRequest);
    }

    @Override public void onStart(Drawable placeholder) {}
    @Override public void onError(Drawable error) { failed = true; }

    @Override public void onSuccess(Drawable result) {
        // The result is dropped if the view has since been given another request or another key
        // became active.
        if (view.getTag(TAG) != this || !key.equals(activeKey)) return;
        view.setImageDrawable(result);
        int sourceWidth = Math.max(1,result.getIntrinsicWidth()), sourceHeight = Math.max(1,result.getIntrinsicHeight());
        // The scale never goes above 1. For example, a 1536×512 logo gives min(0.5, 0.75) = 0.5,
        // so the bitmap is 768×256.
        float scale = Math.min(1f, Math.min(768f / sourceWidth, 384f / sourceHeight));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(sourceWidth * scale)),
                Math.max(1, Math.round(sourceHeight * scale)), Bitmap.Config.ARGB_8888);
        Drawable draw = result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result instanceof BitmapDrawable) {
            Bitmap hardware = ((BitmapDrawable) result).getBitmap();
            // A HARDWARE bitmap cannot be drawn on a software Canvas, so a software copy is drawn
            // instead.
            if (hardware != null && hardware.getConfig() == Bitmap.Config.HARDWARE)
                draw = new BitmapDrawable(view.getResources(), hardware.copy(Bitmap.Config.ARGB_8888, false));
        }
        // The drawable is also shown in the view, so its bounds are saved here and restored after
        // drawing.
        Rect bounds = new Rect(draw.getBounds());
        draw.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        draw.draw(new Canvas(bitmap));
        draw.setBounds(bounds);
        // Identical pixels for the same key skip the rewrite.
        if (key.equals(previewKey) && preview != null && preview.sameAs(bitmap)) return;
        preview = bitmap;
        previewKey = key;
        int id;
        // The write commits only if no other key change, clear or write has incremented `revision`
        // since this point.
        synchronized (StableLoginLogo.class) { id = ++revision; }
        WRITER.execute(() -> {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)) return;
            String encoded = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
            synchronized (StableLoginLogo.class) {
                if (revision == id) prefs.edit().putString("panel", panel).putString("source", url)
                        .putString("thumbnail", encoded).apply();
            }
        });
    }
}
