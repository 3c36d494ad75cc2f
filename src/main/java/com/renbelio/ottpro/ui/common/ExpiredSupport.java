/*
 * Opens the support dialog with renewal wording when a login error or a panel status equals one
 * exact expired-account or expired-list message. A weak reference holds the last shown dialog and
 * a weak map holds activities already handled, so neither keeps them alive.
 */
package com.renbelio.ottpro.ui.common;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ExpiredSupport {
    private static WeakReference<Dialog> visible = new WeakReference<>(null);
    private static final WeakHashMap<Activity, Boolean> reported = new WeakHashMap<>();

    public static void remember(Activity owner, Dialog dialog) {
        dialog.setOwnerActivity(owner);
        visible = new WeakReference<>(dialog);
    }

    public static void show(Activity activity) {
        Dialog current = visible.get();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Skips opening a second dialog while the remembered one is still showing for this same
        // activity.
        if (current != null && current.isShowing() && current.getOwnerActivity() == activity) return;
        SupportDialog.show(activity);
        // Reads visible again because SupportDialog.show has just replaced it through remember, so
        // the new dialog is the one marked.
        RenewalCopy.mark(visible.get());
    }

    public static void loginError(Activity activity, String message) {
        if ("A conta de usuário expirou, entre em contato com o administrador!".equals(message)) {
            show(activity);
        }
    }

    public static void panelStatus(Activity activity, String accessMessage) {
        if (!"A lista está vencida. Fale com o administrador.".equals(accessMessage)) {
            // Dropping the entry lets a later return of the expired status open the dialog again.
            reported.remove(activity);
            return;
        }
        // Only show once per activity while the expired status persists
        if (reported.put(activity, true) == null) show(activity);
    }
}
