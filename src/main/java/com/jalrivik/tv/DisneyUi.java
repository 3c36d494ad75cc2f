/*
 * Sizing, text, button and focus helpers shared by the music screen and its D-pad keyboards.
 * Sizes are density-independent units turned into pixels.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.TextView;

final class DisneyUi {
    private DisneyUi() {}

    static int px(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    static boolean portrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    static boolean television(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static Typeface font(Context context, boolean bold) { return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT; }

    static TextView text(Context context, String value, int size) {
        TextView text = new TextView(context); text.setText(value); text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, size)); text.setTypeface(font(context, false));
        return text;
    }

    /** A focusable button that runs action on click; a primary one is drawn in the brand green. */
    static Button button(Context context, String label, String icon, boolean primary, Runnable action) {
        Button button = new Button(context); button.setText(label); button.setAllCaps(false);
        button.setTextColor(Color.WHITE); button.setTypeface(font(context, true));
        if (icon != null) button.setCompoundDrawables(new CineStyle.Icon(icon, px(context, 18), Color.WHITE), null, null, null);
        button.setBackground(new CinemaStyle.Surface(primary ? 0xff1db954 : 0xff2b5c3e, px(context, 8), false));
        focus(button, false); button.setOnClickListener(view -> action.run());
        return button;
    }

    /** Makes a view reachable with the D-pad; grow scales it up a little while focused. */
    static void focus(View view, boolean grow) {
        view.setFocusable(true); view.setClickable(true);
        if (grow) view.setOnFocusChangeListener((v, focused) -> v.animate().scaleX(focused ? 1.05f : 1f).scaleY(focused ? 1.05f : 1f));
    }

    /** Rounds the view's corners by radius units. */
    static void clip(View view, int radius) {
        float corner = px(view.getContext(), radius);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) { outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner); }
        });
        view.setClipToOutline(true);
    }
}
