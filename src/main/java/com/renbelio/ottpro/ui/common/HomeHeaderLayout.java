/*
 * Places up to seven header views side by side in the anchor's RelativeLayout parent, each sized
 * to a fixed fraction of the row's inner width with a gap between them, and links their left and
 * right focus. install builds the instance, hides the view tagged home_youtube, and makes every
 * text single-line with an end ellipsis. arrange then runs once through post and after every
 * global layout. It replaces layout params only when size or margin differ, so callbacks after the
 * first fitting pass leave params as they are.
 */
package com.renbelio.ottpro.ui.common;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class HomeHeaderLayout {
    /**
     * Fraction of the row width added after each non-null slot.
     */
    private static final float GAP = 0.025f;

    private final RelativeLayout row;
    private final View[] items;
    /**
     * Forces fresh layout params the first time each slot is arranged, whatever its current params
     * hold.
     */
    private final boolean[] arranged = new boolean[7];
    /**
     * Indexed like the order array in the constructor. Widths sum to 0.85 and six gaps add 0.15,
     * so with every slot present the last item ends at exactly 1.0 of the width.
     */
    private final float[] widths = {0.16f, 0.11f, 0.32f, 0f, 0.08f, 0.04f, 0.14f};

    private HomeHeaderLayout(View anchor) {
        // The anchor's parent must be a RelativeLayout or this cast throws.
        row = (RelativeLayout) anchor.getParent();
        View search = find("tv_search");
        View login = find("tv_login");
        View youtube = row.findViewWithTag("home_youtube");
        if (youtube != null) youtube.setVisibility(View.GONE);
        // Positions matter: arrange crops an image at index 2 and gives index 3 86% of the height.
        // A slot can be null, for example when no view carries the tag, and arrange skips it.
        View[] order = {search, login, anchor, youtube, find("tv_system_time"), find("iv_net_type"), find("ll_brand_container")};
        items = order;
        for (View item : order) configureText(item);
    }

    public static void install(View anchor) {
        HomeHeaderLayout layout = new HomeHeaderLayout(anchor);
        // The method reference keeps this instance alive as long as the listener stays registered.
        layout.row.getViewTreeObserver().addOnGlobalLayoutListener(layout::arrange);
        layout.row.post(layout::arrange);
    }

    private View find(String name) {
        // getIdentifier returns 0 when no id has this name.
        int id = row.getResources().getIdentifier(name, "id", row.getContext().getPackageName());
        return row.findViewById(id);
    }

    // Lays items out left to right by width fraction of the row and chains their horizontal focus
    private void arrange() {
        int width = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
        int height = row.getHeight() - row.getPaddingTop() - row.getPaddingBottom();
        // Waits until the row has been measured, so the posted first call may do nothing and a
        // later layout pass does the work.
        if (width <= 0 || height <= 0) return;
        float start = 0f;
        List<View> focusable = new ArrayList<>();
        for (int index = 0; index < items.length; index++) {
            View item = items[index];
            if (item == null) continue;
            // Example with an inner width of 1000 and all slots present: the login slot starts at
            // round(0.185 × 1000) = 185 and is 110 wide.
            int left = Math.round(start * width);
            int itemWidth = Math.round(widths[index] * width);
            int itemHeight = index == 3 ? Math.round(height * 0.86f) : height;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
            if (!arranged[index] || params.width != itemWidth || params.height != itemHeight || params.getMarginStart() != left) {
                // New params drop any earlier rules and margins. Each item is pinned to the start
                // and centered vertically, so its horizontal place comes only from the margin.
                params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMarginStart(left);
                item.setLayoutParams(params);
                arranged[index] = true;
            }
            if (item instanceof TextView) fitText((TextView) item, width, height);
            if (item instanceof ImageView) ((ImageView) item).setScaleType(index == 2 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            if (item instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) item;
                for (int child = 0; child < group.getChildCount(); child++) {
                    View view = group.getChildAt(child);
                    ViewGroup.LayoutParams childParams = view.getLayoutParams();
                    // Children take the full item width and the full row height, not the 86% used
                    // for slot 3.
                    if (childParams.width != itemWidth || childParams.height != height) {
                        childParams.width = itemWidth;
                        childParams.height = height;
                        view.setLayoutParams(childParams);
                    }
                    if (view instanceof TextView) fitText((TextView) view, width, height);
                    if (view instanceof ImageView) ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
            // Only shown, focusable items join the focus chain, so the hidden youtube view is left
            // out.
            if (item.isShown() && item.isFocusable()) focusable.add(item);
            // A null slot hits continue before this line, so later items shift left by that slot's
            // width plus gap.
            start += widths[index] + GAP;
        }
        for (int index = 0; index < focusable.size(); index++) {
            View view = focusable.get(index);
            // The first and last entries point at themselves, so sideways focus never leaves the
            // row. With A, B and C, A's left is A and its right is B.
            view.setNextFocusLeftId(focusable.get(Math.max(0, index - 1)).getId());
            view.setNextFocusRightId(focusable.get(Math.min(focusable.size() - 1, index + 1)).getId());
        }
    }

    private static void fitText(TextView text, int rowWidth, int rowHeight) {
        // Pixel size is the smaller of 2.2% of the width and 48% of the height. For 1000 × 60 that
        // is min(22, 28.8) = 22.
        float size = Math.min(rowWidth * 0.022f, rowHeight * 0.48f);
        // The 0.5 px tolerance avoids resetting a nearly equal size, which would request another
        // layout on every pass.
        if (Math.abs(text.getTextSize() - size) > 0.5f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (text.getGravity() != Gravity.CENTER) text.setGravity(Gravity.CENTER);
        if (text.getPaddingLeft() != 0 || text.getPaddingRight() != 0 || text.getPaddingTop() != 0 || text.getPaddingBottom() != 0) {
            text.setPadding(0, 0, 0, 0);
        }
        // Compound icons become squares as large as the text size.
        int iconSize = Math.round(size);
        Drawable[] drawables = text.getCompoundDrawablesRelative();
        boolean changed = false;
        for (Drawable drawable : drawables) {
            if (drawable == null) continue;
            if (drawable.getBounds().width() != iconSize || drawable.getBounds().height() != iconSize) {
                drawable.setBounds(0, 0, iconSize, iconSize);
                changed = true;
            }
        }
        // Setting the drawables again applies the new bounds, in the order start, top, end,
        // bottom.
        if (changed) text.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
        // For example, a width of 1000 gives 6 px between icon and text.
        int padding = Math.round(rowWidth * 0.006f);
        if (text.getCompoundDrawablePadding() != padding) text.setCompoundDrawablePadding(padding);
    }

    /**
     * Recurses into groups so nested texts also become single-line with an end ellipsis.
     */
    private static void configureText(View item) {
        if (item instanceof TextView) {
            ((TextView) item).setSingleLine(true);
            ((TextView) item).setEllipsize(TextUtils.TruncateAt.END);
        }
        if (item instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) item;
            for (int child = 0; child < group.getChildCount(); child++) configureText(group.getChildAt(child));
        }
    }
}
