/*
 * Matches the broadcast names listed for a match against the cached live channel catalog. When
 * exactly one listed name exists, it starts the live player directly; otherwise it shows a
 * full-screen, D-pad-driven chooser overlay. Names are compared through key, which strips accents,
 * quality tags and punctuation, so "ESPN HD" and "espn" both become "ESPN". The overlay is found
 * by its view tag in isOpen and close. While it is shown, it hides the content root's visible
 * children and remembers the focused view, and close restores both.
 */
package com.renbelio.ottpro.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.data.model.LiveChannel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lista as transmissões informadas para uma partida e abre o canal escolhido
 * no player ao vivo, escondendo a tela atual enquanto a lista está aberta.
 */
public final class MatchBroadcasts {
    private static final String TAG = "ottplayer.match.broadcasts";
    /**
     * Matches whole-word quality markers only, so "HD" in "ESPN HD" is removed but "HDTV" is left
     * intact.
     */
    private static final Pattern QUALITY_TAG = Pattern.compile(
            "\\b(?:FULL[ _-]*HD|FHD|UHD|4K|8K|HD|SD|1080P|720P|2160P|HEVC|AVC|H[ ._-]?26[45])\\b");
    private static final Pattern ACCENT = Pattern.compile("\\p{M}+");
    private static final Pattern NON_ALNUM = Pattern.compile("[^A-Z0-9]+");

    /**
     * Null gives "". Marks are removed after NFD, then "+" becomes PLUS and "_" a space, tags are
     * dropped and everything but A-Z and 0-9 is removed; e.g. "SporTV+" becomes "SPORTVPLUS", and
     * "HD" alone becomes "".
     */
    static String key(String value) {
        if (value == null) return "";
        String s = ACCENT.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("")
                .toUpperCase(Locale.ROOT).replace("+", " PLUS ").replace('_', ' ');
        s = QUALITY_TAG.matcher(s).replaceAll(" ");
        return NON_ALNUM.matcher(s).replaceAll("");
    }

    public static void open(Activity activity, MatchItem match) {
        // An overlay already on screen is left as is, so repeated calls never stack overlays.
        if (isOpen(activity)) return;
        // Maps each key to the first raw spelling seen; insertion order keeps the listing's order
        // for the buttons built later.
        LinkedHashMap<String, String> wanted = new LinkedHashMap<>();
        if (match != null && match.getChannels() != null) {
            for (MatchChannel channel : match.getChannels()) {
                if (channel == null || channel.getName() == null) continue;
                // One entry can list several names separated by •, ; or |; e.g. "ESPN • ESPN 2"
                // yields keys ESPN and ESPN2. Empty keys are skipped, and duplicates keep their
                // first spelling.
                for (String raw : channel.getName().split("[•;|]")) {
                    String normalized = key(raw);
                    if (!normalized.isEmpty() && !wanted.containsKey(normalized)) {
                        wanted.put(normalized, raw.trim());
                    }
                }
            }
        }

        // Holds each key's first catalog channel id; channels with an id of 0 or less are ignored.
        Map<String, Integer> found = new HashMap<>();
        List<LiveChannel> catalog = RenbeLioCache.INSTANCE.getLiveAll();
        if (!wanted.isEmpty() && catalog != null) {
            for (LiveChannel channel : catalog) {
                if (channel == null || channel.getId() <= 0) continue;
                String normalized = key(channel.getName());
                if (wanted.containsKey(normalized) && !found.containsKey(normalized)) {
                    found.put(normalized, channel.getId());
                }
                // The scan stops once every wanted key has a channel.
                if (found.size() == wanted.size()) break;
            }
        }

        // Um único link conhecido e existente abre no mesmo player de Canais
        // Ao Vivo. Quando houver várias opções, esta lista navega com o D-pad.
        if (wanted.size() == 1 && found.size() == 1) {
            // This needs exactly one listed name; if two are listed but only one exists in the
            // catalog, the chooser is still shown.
            play(activity, found.values().iterator().next());
            return;
        }
        show(activity, match, wanted, found);
    }

    /**
     * Starts the live player by class name with the channel id and two boolean extras set to true.
     */
    private static void play(Activity activity, int channelId) {
        Intent intent = new Intent().setClassName(activity,
                "com.renbelio.ottpro.ui.player.LivePlayerActivity");
        intent.putExtra("extra_channel_id", channelId);
        intent.putExtra("extra_strict_category", true);
        intent.putExtra("extra_home_news_direct", true);
        activity.startActivity(intent);
    }

    private static FrameLayout root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * True while a view carrying TAG is anywhere under the content frame.
     */
    public static boolean isOpen(Activity activity) {
        return root(activity).findViewWithTag(TAG) != null;
    }

    private static void show(Activity activity, MatchItem match, Map<String, String> wanted,
                             Map<String, Integer> found) {
        FrameLayout root = root(activity);
        // Page records the focused view in its constructor, before any child is hidden, so close
        // can return focus to it.
        Page overlay = new Page(activity);
        overlay.setTag(TAG);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0xFF101014);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(dp(activity, 28), dp(activity, 14), dp(activity, 28), dp(activity, 14));

        // Only children visible now are recorded and hidden, so views already hidden stay hidden
        // after close. This runs before the overlay is added, so the overlay is never hidden.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                overlay.hidden.add(child);
                child.setVisibility(View.INVISIBLE);
            }
        }
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        // At most 530dp, and the root width minus both 28dp side paddings, with 1 px as the floor;
        // e.g. a 500 px root at density 1 gives min(530, 444) = 444.
        int panelWidth = Math.min(dp(activity, 530), Math.max(1, root.getWidth() - dp(activity, 56)));
        overlay.addView(scroll, new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(panel);

        // With a null match, the teams line is omitted.
        if (match != null) {
            panel.addView(label(activity, match.getHome() + "  ×  " + match.getAway(),
                    16, 0xFFFFC248));
        }
        TextView title = label(activity,
                found.isEmpty() ? "Transmissão indisponível" : "Escolha a transmissão",
                27, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title);
        // Three cases: no names listed, names listed but none found, or at least one playable.
        panel.addView(label(activity, wanted.isEmpty()
                ? "A agenda ainda não informou onde esta partida será transmitida."
                : found.isEmpty()
                ? "Nenhuma das transmissões informadas pela agenda foi encontrada na sua lista."
                : "Selecione o canal para assistir à partida.", 15, 0xFFC7C7CD));

        TextView firstPlayable = null;
        // One button per listed name in listing order. Names missing from the catalog get a
        // suffix, grey text, no click listener and no focus.
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            Integer id = found.get(entry.getKey());
            TextView btn = action(activity, panel, entry.getValue() +
                    (id == null ? "   ·   Fora da sua lista" : ""));
            if (id != null) {
                if (firstPlayable == null) firstPlayable = btn;
                btn.setOnClickListener(v -> play(activity, id));
            } else {
                btn.setFocusable(false);
                btn.setTextColor(0xFFA5A5AE);
            }
        }
        TextView close = action(activity, panel, "Voltar");
        close.setOnClickListener(v -> close(activity));
        (firstPlayable != null ? firstPlayable : close).requestFocus();
    }

    /**
     * Returns whether an overlay was removed.
     */
    public static boolean close(Activity activity) {
        FrameLayout root = root(activity);
        Page overlay = root.findViewWithTag(TAG);
        if (overlay == null) return false;
        // Read before removal, while the overlay still holds the reference.
        View previous = overlay.previous;
        root.removeView(overlay);
        for (View child : overlay.hidden) child.setVisibility(View.VISIBLE);
        // Focus is restored only if the earlier view is still on screen after the hidden views
        // reappear.
        if (previous != null && previous.isShown()) previous.requestFocus();
        return true;
    }

    private static int dp(Activity activity, int value) {
        // E.g. 28dp at density 1.5 rounds to 42 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(activity, 2), 0, dp(activity, 4));
        return view;
    }

    private static GradientDrawable frame(Activity activity, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(focused ? 0xFF2A2520 : 0xFF1B1C22);
        shape.setCornerRadius(dp(activity, 8));
        shape.setStroke(dp(activity, focused ? 3 : 1), focused ? 0xFFFFFFFF : 0xFF55545A);
        return shape;
    }

    private static TextView action(Activity activity, LinearLayout parent, String text) {
        TextView view = label(activity, text, 17, 0xFFFFFFFF);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(activity, 43));
        view.setPadding(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 6));
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, frame(activity, true));
        states.addState(new int[]{}, frame(activity, false));
        view.setBackground(states);
        view.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 7);
        parent.addView(view, params);
        return view;
    }

    /**
     * Carries the views it hid and the focus it replaced, for close to restore.
     */
    private static final class Page extends LinearLayout {
        final List<View> hidden = new ArrayList<>();
        final View previous;
        Page(Activity activity) { super(activity); this.previous = activity.getCurrentFocus(); }
    }
}
