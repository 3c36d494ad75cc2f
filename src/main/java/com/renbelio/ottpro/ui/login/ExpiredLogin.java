/*
 * Decides whether a failed login means the subscription has expired, and shows the expiry message
 * in that case. Expiry comes from the `exp_date` stored in the `ottpro_session` preferences. When
 * that value cannot be used, it comes from an intent flag. `httpMessage` swaps a 404 for the
 * expiry text only when the submitted credentials and server match the stored session. `install`
 * writes the message into the screen's state view. `panelStatus` forwards other statuses by
 * reflection.
 */
package com.renbelio.ottpro.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

/** Estado de assinatura vencida. */
public final class ExpiredLogin {

    public static final String MESSAGE = "A lista está vencida. Fale com o administrador.";

    static String server(String raw) {
        // Trailing slashes are stripped, so "…/panel/" and "…/panel" compare as equal.
        return raw == null ? "" : raw.trim().replaceAll("/+$", "");
    }

    static boolean expired(Context context) {
        String expiration = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE)
                .getString("exp_date", "").trim();
        try {
            long value = Long.parseLong(expiration);
            // Values below 10^10 are taken as seconds and converted to milliseconds. For example,
            // 2000000000 becomes 2000000000000 and is then compared with the current time.
            if (value > 0) return (value < 10_000_000_000L ? value * 1000 : value) < System.currentTimeMillis();
        } catch (NumberFormatException ignored) {
            // Valores malformados caem no estado explicitamente transferido pela intenção.
        }
        // This is reached when `exp_date` is empty, not a number, or not positive.
        return context instanceof Activity && ((Activity) context).getIntent().getBooleanExtra("mr_expired_login", false);
    }

    static boolean sameAccount(Context context, String serverUrl, String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE);
        // Empty or null credentials never match, even if the stored values are empty too.
        return username != null && !username.isEmpty() && username.equals(prefs.getString("username", ""))
                && password != null && !password.isEmpty() && password.equals(prefs.getString("password", ""))
                && !server(serverUrl).isEmpty() && server(serverUrl).equals(server(prefs.getString("server_url", "")));
    }

    public static String httpMessage(Context context, String serverUrl,
                                     String username, String password, int code) {
        // Only a 404 is reported as expiry, and only for the stored account once it has expired.
        if (code == 404 && sameAccount(context, serverUrl, username, password) && expired(context)) {
            return MESSAGE;
        }
        return "O servidor da lista respondeu HTTP " + code + ".";
    }

    public static void install(Activity activity) {
        if (!expired(activity)) return;
        // The view id is looked up by name at runtime, so the null check covers layouts without
        // `tv_state`.
        TextView state = activity.findViewById(activity.getResources()
                .getIdentifier("tv_state", "id", activity.getPackageName()));
        if (state != null) state.setText(MESSAGE);
    }

    public static void panelStatus(Activity activity, String status) {
        // When the activity was opened with the expired flag, the expiry message itself is not
        // forwarded.
        if (activity.getIntent().getBooleanExtra("mr_expired_login", false) && MESSAGE.equals(status))
            return;
        try {
            Class<?> type = Class.forName("com.renbelio.ottpro.ui.common.ExpiredSupport");
            // The static method is called with a null receiver. A missing class or method, or an
            // exception thrown inside it, is swallowed below.
            type.getMethod("panelStatus", Activity.class, String.class).invoke(null, activity, status);
        } catch (Exception ignored) {
            // Sem ExpiredSupport disponível, o status é ignorado.
        }
    }
}
