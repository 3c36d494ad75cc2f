/* Glyphs of the music screen: each named icon is a plain solid disc in the given colour. */
package com.jalrivik.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Holds only the nested drawable; the private constructor keeps the class itself from being
 * created.
 */
final class CineStyle {
    private CineStyle() {}

    static final class Icon extends Drawable {
        final String name;
        final int size;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(String name, int size, int color) {
            // Bounds are set here because TextView.setCompoundDrawables draws a drawable at its
            // own bounds, so callers get a size-by-size icon without sizing it.
            this.name = name; this.size = size; paint.setColor(color); setBounds(0, 0, size, size);
        }

        @Override public void draw(Canvas canvas) {
            // The radius is 0.4 of the shorter side: a 22-pixel icon gets a disc of radius 8.8
            // centred in its bounds, leaving a small margin.
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(),
                    Math.min(getBounds().width(), getBounds().height()) * .4f, paint);
        }

        @Override public int getIntrinsicWidth() { return size; }

        @Override public int getIntrinsicHeight() { return size; }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

        /**
         * Translucent because everything outside the disc is left transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
