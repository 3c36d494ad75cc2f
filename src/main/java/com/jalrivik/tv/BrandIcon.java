package com.jalrivik.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** Brand marks drawn as a plain coloured pill behind the brand's name; no logo art is shipped. */
public final class BrandIcon {
    public static void youtube(TextView view) { pill(view, 0xffcc0000); }

    public static void spotify(TextView view) { pill(view, 0xff1db954); }

    private static void pill(TextView view, int color) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(999f);
        view.setBackground(d); view.setTextColor(0xffffffff); view.setGravity(Gravity.CENTER);
    }
}
