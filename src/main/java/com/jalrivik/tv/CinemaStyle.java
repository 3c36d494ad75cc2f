/* Surfaces and section headings of the music screen. */
package com.jalrivik.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

final class CinemaStyle {
    private CinemaStyle() {}

    /** A rounded surface of one colour, or, as a shade, that colour fading in from the top. */
    static final class Surface extends GradientDrawable {
        Surface(int color, int radius, boolean shade) {
            super(Orientation.TOP_BOTTOM, shade ? new int[]{Color.TRANSPARENT, color} : new int[]{color, color});
            setCornerRadius(radius);
        }
    }

    static TextView heading(Context context, String title, String icon, int color) {
        TextView heading = DisneyUi.text(context, title, 20); heading.setTypeface(DisneyUi.font(context, true));
        heading.setCompoundDrawables(new CineStyle.Icon(icon, DisneyUi.px(context, 22), color), null, null, null);
        heading.setCompoundDrawablePadding(DisneyUi.px(context, 8));
        int pad = DisneyUi.px(context, 6); heading.setPadding(pad, pad, pad, pad);
        return heading;
    }
}
