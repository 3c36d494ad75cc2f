/*
 * Builds one set of static bitmaps from a single card drawable and paints them into a view of any
 * size. The first constructor decodes the drawable, cuts three regions into alpha symbols,
 * replaces a band of rows with a vertical colour blend, and stores the result as the frame. Later
 * instances return early, because frame is assigned last. onDraw maps a fixed 712 by 270 drawing
 * space onto the view and places the frame and the symbols at fixed positions and scales.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * "All channels" card artwork. The television and the two text lines are cut
 * out of the card drawable as brightness-to-alpha symbols, the background band
 * is rebuilt as a vertical blend, and everything is drawn scaled to the view.
 */
public final class AllChannelsArt extends View {

    /**
     * Shared by all instances; frame is set after the others, so a non-null frame means all four
     * are ready.
     */
    private static Bitmap frame;
    private static Bitmap television;
    private static Bitmap firstLine;
    private static Bitmap secondLine;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();

    public AllChannelsArt(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (frame != null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding without density scaling keeps the crop coordinates below in the drawable's own
        // pixels.
        options.inScaled = false;
        int id = getResources().getIdentifier("bg_card_all_channels", "drawable", context.getPackageName());
        Bitmap art = BitmapFactory.decodeResource(getResources(), id, options);

        television = symbol(art, 40, 24, 189, 127);
        // The two text lines are kept apart so each can be scaled on its own.
        firstLine = symbol(art, 255, 65, 317, 46);
        secondLine = symbol(art, 578, 65, 252, 46);

        int w = art.getWidth();
        int h = art.getHeight();
        int[] pixels = new int[w * h];
        art.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows between these two are replaced by a linear blend of them.
        int top = 20;
        int bottom = 154;
        for (int y = top + 1; y < bottom; y++) {
            // t runs from 0 at the top row toward 1 at the bottom row; y = 87 gives 67 / 134 =
            // 0.5, an even mix, and Color.rgb makes every blended pixel fully opaque.
            float t = (float) (y - top) / (bottom - top);
            for (int x = 0; x < w; x++) {
                int a = pixels[top * w + x];
                int b = pixels[bottom * w + x];
                pixels[y * w + x] = Color.rgb(
                        Math.round(Color.red(a) * (1f - t) + Color.red(b) * t),
                        Math.round(Color.green(a) * (1f - t) + Color.green(b) * t),
                        Math.round(Color.blue(a) * (1f - t) + Color.blue(b) * t));
            }
        }
        frame = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Cuts out a region and turns each pixel's brightest channel into its alpha. */
    private static Bitmap symbol(Bitmap art, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        art.getPixels(pixels, 0, w, x, y, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luminance = Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p)));
            // Brightness at or below 53 becomes fully transparent and each step above it adds 4
            // alpha, so 60 gives 28, and anything from 117 up is clamped to 255; the RGB channels
            // are kept.
            int alpha = Math.max(0, Math.min(255, (luminance - 53) * 4));
            pixels[i] = (alpha << 24) | (p & 0x00FFFFFF);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private void drawGraphic(Canvas canvas, Bitmap bitmap, float x, float y, float scale) {
        // The destination keeps the bitmap's aspect ratio, so the 189 by 127 television at scale
        // 1.2 covers 226.8 by 152.4 units.
        target.set(x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // After this, coordinates are in a 712 by 270 space; a 356 by 135 view scales both axes by
        // 0.5, and unequal ratios stretch everything.
        canvas.scale(getWidth() / 712f, getHeight() / 270f);
        target.set(0, 0, 712, 270);
        canvas.drawBitmap(frame, null, target, paint);
        drawGraphic(canvas, television, 37f, 55f, 1.2f);
        drawGraphic(canvas, firstLine, 294f, 54f, 1.05f);
        drawGraphic(canvas, secondLine, 292f, 126f, 1.48f);
        canvas.restore();
    }
}
