/*
 * Builds focusable buttons and dialogs that work with touch, D-pad and the gamepad A key, and adds
 * "clear" buttons to the catalog, library and settings screens. Views are found by resource name,
 * and activity members are reached by reflection. Clearing goes through WatchStore, plus
 * RetroCleanup in clearAll. The screen then refreshes either by calling applyFilters or by
 * recreating the activity. libraryResume compares a stored snapshot of history and favorites to
 * decide whether the library must be rebuilt.
 */
package com.renbelio.ottpro.perf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

public final class WatchUi {
    public static final String ID = "__local_watched__";

    /**
     * At density 2.0, dp(context, 10) returns 20 pixels.
     */
    static int dp(Context context, int value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }
    /**
     * getIdentifier returns 0 for an unknown name, and callers treat a null view as absent.
     */
    static View id(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(
                name, "id", activity.getPackageName()));
    }
    /**
     * getDeclared* sees only members declared on the runtime class itself, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
    static Object call(Object owner, String name, Class<?>[] types, Object... arguments)
            throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, arguments);
    }
    static Drawable background(Context context, boolean floating) {
        StateListDrawable selector = new StateListDrawable();
        // The 0 entry is the default state and is added last, since StateListDrawable uses the
        // first matching state. Focused and pressed states get a 2dp border, and the default gets
        // 1dp.
        int[] states = {android.R.attr.state_focused, android.R.attr.state_pressed, 0};
        for (int index = 0; index < states.length; index++) {
            int state = states[index];
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(state == 0 ? 0xFF171E2A : 0xFF633522);
            drawable.setCornerRadius(dp(context, 10));
            drawable.setStroke(dp(context, state == 0 ? 1 : 2),
                    state == 0 ? 0xFF455064 : 0xFFFF6B3D);
            selector.addState(state == 0 ? new int[0] : new int[]{state}, drawable);
        }
        return selector;
    }
    static TextView button(Context context, String label, Runnable action) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        view.setMinHeight(dp(context, 44));
        view.setBackground(background(context, false));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Focusing on touch-down gives the same highlight as D-pad focus, and returning false lets
        // the click still happen.
        view.setOnTouchListener((target, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) target.requestFocus();
            return false;
        });
        view.setClickable(true);
        view.setId(View.generateViewId());
        view.setOnClickListener(target -> action.run());
        // The A key is consumed on both down and up, but it clicks only on an up event that was
        // not canceled.
        view.setOnKeyListener((target, key, event) -> {
            if (key != KeyEvent.KEYCODE_BUTTON_A) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                target.performClick();
            return true;
        });
        return view;
    }

    /**
     * 3,725,000 ms gives 3725 s, shown as "01:02:05"; negative values show as "00:00:00".
     */
    public static String time(long value) {
        long seconds = Math.max(0, value) / 1000;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * labels and actions are parallel arrays. Each button dismisses the dialog before running its
     * action, back runs cancel, and touches outside the dialog are ignored.
     */
    public static Dialog choices(Activity activity, String title, String message,
                                 String[] labels, Runnable[] actions, Runnable cancel) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16));
        layout.setBackground(background(activity, true));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFFFF6B3D);
        layout.addView(titleView);

        TextView bodyView = new TextView(activity);
        bodyView.setText(message);
        bodyView.setTextColor(Color.WHITE);
        bodyView.setTextSize(15);
        bodyView.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        layout.addView(bodyView);

        TextView first = null;
        for (int index = 0; index < labels.length; index++) {
            final int selected = index;
            TextView option = button(activity, labels[index], () -> {
                dialog.dismiss();
                actions[selected].run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 8);
            layout.addView(option, params);
            if (first == null) first = option;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog.setContentView(scroll);
        dialog.setOnCancelListener(value -> cancel.run());
        dialog.show();
        // Sizing happens after show. The width is the smaller of 460dp and the screen width minus
        // 40dp, and the height is the content height capped at 80% of the screen, with the
        // ScrollView handling overflow.
        int width = Math.min(dp(activity, 460),
                activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 40));
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.8f);
        // An exact width with unspecified height makes the layout report its natural content
        // height.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(width, Math.min(maxHeight, layout.getMeasuredHeight()));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Focuses the first option so D-pad users start on a button.
        if (first != null) first.requestFocus();
        return dialog;
    }

    static void confirm(Activity activity, boolean favorites, Runnable afterClear) {
        String title = favorites ? "LIMPAR FAVORITOS" : "LIMPAR HISTÓRICO E ASSISTIDOS";
        String message = favorites ? "Remover todos os favoritos salvos neste aparelho?"
                : "Remover o histórico e os pontos de reprodução salvos neste aparelho?";
        // Only the second option clears, limited to favorites or to history and progress;
        // afterClear then refreshes the caller. Cancel and back do nothing.
        choices(activity, title, message, new String[]{"Cancelar", "Limpar"},
                new Runnable[]{() -> {}, () -> {
                    WatchStore.clear(activity, !favorites, favorites);
                    afterClear.run();
                }}, () -> {});
    }

    /**
     * Wipes history, progress and favorites, then the retro files, and shows a toast if any game
     * file remained.
     */
    public static void clearAll(Context context) {
        WatchStore.clear(context, true, true);
        if (!RetroCleanup.clear(context)) {
            Toast.makeText(context, "Alguns arquivos de jogos não puderam ser removidos. "
                            + "Tente limpar novamente.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a tagged clear button right after the title's header, and only when the parent is a
     * LinearLayout; later calls reuse that button. It shows only for the local favorites and
     * watched lists, and its label and click handler are reset on every call to match streamId.
     * Refresh failures are logged.
     */
    public static void catalog(Activity activity, String streamId) {
        View titleView = id(activity, "tv_catalog_title");
        if (titleView == null) return;
        ViewGroup header = (ViewGroup) titleView.getParent();
        ViewGroup parent = (ViewGroup) header.getParent();
        TextView button = parent.findViewWithTag("watch_clear_catalog");
        if (button == null && parent instanceof LinearLayout) {
            // Placeholder action; the click listener set below replaces it.
            button = button(activity, "", () -> {});
            button.setTag("watch_clear_catalog");
            parent.addView(button, parent.indexOfChild(header) + 1,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (button == null) return;
        boolean favorites = "__local_favorites__".equals(streamId);
        boolean watched = WatchUi.ID.equals(streamId);
        button.setVisibility(favorites || watched ? View.VISIBLE : View.GONE);
        button.setText(favorites ? "Limpar favoritos" : "Limpar assistidos");
        button.setOnClickListener(value -> confirm(activity, favorites, () -> {
            try { call(activity, "applyFilters", new Class<?>[0]); }
            catch (Exception error) { Log.e("WatchUi", "Refresh catalog", error); }
        }));
    }

    /**
     * Adds one tagged "Limpar" button per title bar, aligned to the end, only when the parent is a
     * RelativeLayout. After clearing, the activity is recreated to reload its lists.
     */
    public static void library(Activity activity) {
        View titleView = id(activity, "tv_library_title");
        if (titleView == null) return;
        ViewGroup parent = (ViewGroup) titleView.getParent();
        if (parent.findViewWithTag("watch_clear_library") != null) return;
        boolean favorites = "favorites".equals(activity.getIntent().getStringExtra("extra_mode"));
        TextView button = button(activity, "Limpar", () -> confirm(activity, favorites,
                () -> activity.recreate()));
        button.setTag("watch_clear_library");
        button.setContentDescription(favorites ? "Limpar favoritos" : "Limpar histórico e assistidos");
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            parent.addView(button, params);
        }
    }

    /**
     * The decor view's tag holds a snapshot of the history string joined with the favorites set.
     * The first call only stores it; a later call finding a different snapshot, for example after
     * a clear elsewhere, recreates the activity.
     */
    public static void libraryResume(Activity activity) {
        View root = activity.getWindow().getDecorView();
        String state = WatchStore.prefs(activity).getString("watch_history", "")
                + WatchStore.prefs(activity).getStringSet("favorites", Collections.emptySet()).toString();
        Object previous = root.getTag();
        root.setTag(state);
        if (previous instanceof String && !state.equals(previous)) activity.recreate();
    }

    public static void settings(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps context wrappers until an Activity is found, since resource ids are resolved
        // through the activity; otherwise the dialog is left unchanged.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        View view = dialog.findViewById(activity.getResources().getIdentifier(
                "btn_settings_clear_cache", "id", activity.getPackageName()));
        // Relabels the settings clear button to list everything it clears and makes it visible.
        if (view instanceof TextView) {
            ((TextView) view).setText("Limpar cache, histórico, favoritos e jogos");
            view.setVisibility(View.VISIBLE);
        }
    }
}
