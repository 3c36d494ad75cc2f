/*
 * Rewrites the fixed Portuguese support texts and the QR description in a dialog's view tree into
 * renewal wording, but only for dialogs passed to mark. SupportDialog calls update after each poll
 * step, so texts that the poll has just set are rewritten again. The weak map remembers marked
 * dialogs without keeping them alive.
 */
package com.renbelio.ottpro.ui.common;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class RenewalCopy {
    /**
     * Only key presence matters. The stored value is never read.
     */
    private static final WeakHashMap<Dialog, Boolean> expired = new WeakHashMap<>();

    public static void mark(Dialog dialog) {
        expired.put(dialog, true);
        update(dialog);
    }

    public static void update(Dialog dialog) {
        // Unmarked dialogs are left untouched. A marked dialog must have a window, because its
        // decor view is walked.
        if (expired.containsKey(dialog)) updateView(dialog.getWindow().getDecorView());
    }

    // Replaces the support texts with renewal texts throughout the view tree
    private static void updateView(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String replacement;
            String source = text.getText().toString();
            // Matches whole strings only. Any other text, including text already replaced, falls
            // to default, so repeated passes change nothing further.
            switch (source) {
                case "SUPORTE":
                    replacement = "LISTA VENCIDA";
                    break;
                case "Precisa de ajuda?":
                    replacement = "Renove para continuar assistindo";
                    break;
                case "Consultando suporte...":
                    replacement = "Consultando contato para renovação...";
                    break;
                case "Estamos prontos para ajudar você.":
                    replacement = "Sua lista venceu. Entre em contato para renovar seu acesso.";
                    break;
                case "ENTRAR EM CONTATO":
                    replacement = "RENOVAR AGORA";
                    break;
                case "Suporte indisponível no momento.":
                    replacement = "Contato de renovação indisponível. Tente novamente em instantes.";
                    break;
                case "Escaneie o QR Code abaixo com seu celular para entrar em contato com nossa equipe de suporte.":
                    replacement = "Escaneie o QR Code com seu celular e fale com o suporte para renovar sua lista.";
                    break;
                default:
                    replacement = source;
                    break;
            }
            // Calls setText only on a real change.
            if (!source.equals(replacement)) text.setText(replacement);
        }
        // A missing description is read as empty so the comparison never sees null.
        String description = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        if ("QR Code do contato de suporte".contentEquals(description)) {
            view.setContentDescription("QR Code para renovar sua lista");
        }
        // Walks children depth first so texts at any depth are reached.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                updateView(group.getChildAt(index));
            }
        }
    }
}
