/*
 * Paints the activity's content frame black, then posts a task that runs once the frame has a size
 * and resizes and centers its first child. The screens named below get the full frame; all others
 * get the largest 16:9 box that fits.
 */
package com.renbelio.ottpro.ui.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

/** Centers the content view in a 16:9 viewport on a black background; listed screens keep the full window. */
public final class StandardViewport {
    private static final float TARGET_ASPECT = 16f / 9f;

    private StandardViewport() {
    }

    public static void install(Activity activity) {
        if (activity == null) return;
        final FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Matching is on the simple class name, so renaming a listed activity makes it fall back
        // to the 16:9 box; "splash" matches in any case.
        String name = activity.getClass().getSimpleName();
        final boolean fullWindow =
                name.equals("HomeActivityTonnySlc")
                || name.equals("RetroCatalogActivity")
                || name.equals("VodCatalogActivity")
                || name.equals("VodDetailActivity")
                || name.equals("StudioLibraryActivity")
                || name.equals("RenbeLioLoginActivity")
                || name.toLowerCase(Locale.ROOT).contains("splash");
        content.setBackgroundColor(Color.BLACK);
        // Posting waits until the frame has been laid out, so getWidth and getHeight are real
        // values; a zero size at that point leaves the child as it was, with no retry.
        content.post(new Runnable() {
            @Override
            public void run() {
                if (content.getChildCount() == 0) return;
                int parentWidth = content.getWidth();
                int parentHeight = content.getHeight();
                if (parentWidth <= 0 || parentHeight <= 0) return;

                int targetWidth;
                int targetHeight;
                if (fullWindow) {
                    targetWidth = parentWidth;
                    targetHeight = parentHeight;
                } else {
                    // Example: 2400x1080 gives height 1350, which is too tall, so height becomes
                    // 1080 and width becomes 1920; 1920x1200 keeps width 1920 and gets height
                    // 1080.
                    targetHeight = Math.round(parentWidth / TARGET_ASPECT);
                    targetWidth = parentWidth;
                    if (targetHeight > parentHeight) {
                        targetHeight = parentHeight;
                        targetWidth = Math.round(parentHeight * TARGET_ASPECT);
                    }
                }

                // Only the first child is resized; any later children keep their own layout.
                View child = content.getChildAt(0);
                ViewGroup.LayoutParams rawParams = child.getLayoutParams();
                FrameLayout.LayoutParams params =
                        rawParams instanceof FrameLayout.LayoutParams
                                ? (FrameLayout.LayoutParams) rawParams
                                : new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER);
                params.width = targetWidth;
                params.height = targetHeight;
                params.gravity = Gravity.CENTER;
                child.setLayoutParams(params);
            }
        });
    }
}
