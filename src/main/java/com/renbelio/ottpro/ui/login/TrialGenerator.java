/*
 * Asks the panel for a trial account for this device and signs it in. install wires the trial
 * button to a worker thread that calls request. Back on the UI thread it re-enables the button,
 * writes the outcome into tv_state and, only on success, calls RemoteActivation.enterApp. request
 * posts the deviceIdentity value and hands the returned server and credentials to
 * RemoteActivation.authenticate. Any failure along the way reaches the screen as its exception
 * message.
 */
package com.renbelio.ottpro.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/** The login screen's trial button: asks the panel for a trial list for this device. */
public final class TrialGenerator {
    private TrialGenerator() {}

    /** This device's stable identity: ANDROID_ID, or a random id kept in the device prefs. */
    @SuppressLint("HardwareIds")
    public static String deviceIdentity(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used whenever the platform returns a non-empty value. The saved fallback
        // covers only a null or empty id.
        if (id != null && !id.isEmpty()) return id;
        String saved = RemoteActivation.prefs(c).getString("identity", "");
        if (saved.isEmpty()) {
            // A UUID with its dashes removed gives 32 hex characters. commit writes it
            // synchronously, so later calls read back the same identity.
            saved = UUID.randomUUID().toString().replace("-", "");
            RemoteActivation.prefs(c).edit().putString("identity", saved).commit();
        }
        return saved;
    }

    public static void install(Activity a) {
        // Views are looked up by resource name at runtime. A layout without btn_trial is left with
        // no trial handler.
        View button = a.findViewById(a.getResources().getIdentifier("btn_trial", "id", a.getPackageName()));
        if (button == null) return;
        button.setOnClickListener(v -> {
            // Disabling the button blocks a second request while one is running. It is re-enabled
            // on the UI thread whether the request succeeded or failed.
            v.setEnabled(false);
            new Thread(() -> {
                String message;
                boolean granted = false;
                try {
                    request(a);
                    message = "Teste liberado. Entrando…";
                    granted = true;
                } catch (Exception e) {
                    message = e.getMessage() == null ? "Falha ao pedir o teste." : e.getMessage();
                }
                // The lambda needs effectively final copies of the outcome.
                String shown = message;
                boolean enter = granted;
                a.runOnUiThread(() -> {
                    v.setEnabled(true);
                    TextView state = a.findViewById(a.getResources().getIdentifier("tv_state", "id", a.getPackageName()));
                    if (state != null) state.setText(shown);
                    if (enter) RemoteActivation.enterApp(a);
                });
            }, "trial-request").start();
        });
    }

    /** POSTs the identity to the panel; a granted trial is signed in like a typed account. */
    static void request(Activity a) throws Exception {
        JSONObject cfg = RemoteActivation.config(a);
        // Trailing slashes are stripped first, so a panel_url with or without them ends in exactly
        // one slash before api/trial.php.
        URL u = new URL(cfg.getString("panel_url").replaceAll("/+$", "") + "/api/trial.php");
        HttpURLConnection h = (HttpURLConnection) u.openConnection();
        h.setConnectTimeout(8000); h.setReadTimeout(10000); h.setRequestMethod("POST"); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        h.setRequestProperty("X-App-Token", cfg.getString("app_token"));
        byte[] b = ("identity=" + URLEncoder.encode(deviceIdentity(a), "UTF-8")).getBytes("UTF-8");
        try (OutputStream o = h.getOutputStream()) { o.write(b); }
        int code = h.getResponseCode();
        // Bodies of codes below 400 come from the input stream, the others from the error stream.
        String body = RemoteActivation.read(code < 400 ? h.getInputStream() : h.getErrorStream());
        h.disconnect();
        // 403 gets its own message. Every other code except 200, including other 2xx and 3xx
        // codes, gets the generic one.
        if (code == 403) throw new IOException("Teste não autorizado para este dispositivo. Consulte o administrador.");
        if (code != 200) throw new IOException("Não foi possível pedir o teste. Tente novamente.");
        JSONObject r = new JSONObject(body);
        // A missing or false ok flag fails with the panel's own message when it sends one.
        if (!r.optBoolean("ok")) throw new IOException(r.optString("message", "Teste indisponível no painel."));
        RemoteActivation.authenticate(a, r.getString("server"), r.getString("username"), r.getString("password"));
    }
}
