/*
 * Rewrites child layout params from the offered size before LinearLayout measures, so the new
 * sizes apply in the same pass. It expects child 0 to be a row with the section at index 1, and
 * child 1 to be the bottom row.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Channel grid that caps its width and sizes the bottom row and the section
 * cards from the space that is actually available.
 */
public final class CompactChannelGrid extends LinearLayout {

    public CompactChannelGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(646));
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LinearLayout topRow = (LinearLayout) getChildAt(0);
        LinearLayout bottomRow = (LinearLayout) getChildAt(1);
        LinearLayout section = (LinearLayout) topRow.getChildAt(1);

        int gap = dp(16);
        // Integer division happens before the ratio: at density 1 and the full 646 width, (646 −
        // 48) / 4 = 149, and 149 × 300 / 504 rounds to 89.
        int tile = Math.round((width - gap * 3) / 4 * 300f / 504f);
        ((LinearLayout.LayoutParams) bottomRow.getLayoutParams()).height = tile;

        int rows = Math.max(1, (Math.max(1, height - tile - gap) - dp(7) * 2) / 3);
        int cardWidth = Math.min(Math.round(width * 0.37f), Math.round(rows * 712f / 270f));
        // Continuing that example with a 400 px height: rows = (400 − 89 − 16 − 14) / 3 = 93,
        // cardWidth = min(239, 245) = 239, and cardHeight = min(93, 91) = 91.
        int cardHeight = Math.min(rows, Math.round(cardWidth * 270f / 712f));

        ((LinearLayout.LayoutParams) section.getLayoutParams()).width = cardWidth;
        for (int i = 0; i < section.getChildCount(); i++) {
            ((LinearLayout.LayoutParams) section.getChildAt(i).getLayoutParams()).height = cardHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
