/*
 * Sizes and positions the match card's child views as fractions of the data layer's size, after
 * FootballCard.bind has filled the card. A layout-change listener is added once per data view,
 * marked by a tag keyed by a resource id, and reruns the layout whenever the layer's size changes.
 * loadCrest loads an image URL into an ImageView with Coil, without crossfade.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import coil.Coil;
import coil.request.ImageRequest;

/** Layout responsivo do cartão de partida, proporcional ao tamanho da camada de dados. */
public final class MatchCardUi {
    public static void bind(View root, MatchItem item) {
        FootballCard.bind(root, item);
        View data = root.findViewWithTag("match_data_layer");
        if (data != null) {
            int marker = data.getResources().getIdentifier(
                    "match_layout_initialized", "id", data.getContext().getPackageName());
            // The marker tag prevents adding another listener when bind runs again for the same
            // view.
            if (data.getTag(marker) == null) {
                data.setTag(marker, Boolean.TRUE);
                data.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View view, int left, int top, int right,
                            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only size changes trigger a relayout; a move that keeps the same size
                        // does not.
                        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                            layout(view);
                        }
                    }
                });
            }
            // Before the view is measured, layout returns early and the listener handles the first
            // real size.
            layout(data);
        }
    }

    static void layout(View data) {
        int w = data.getWidth(), h = data.getHeight();
        if (w <= 0 || h <= 0) return;
        place(data.findViewWithTag("match_heading"), w, h, .230f, .035f, .540f, .190f);

        float cy = .060f, size = .880f, side = .190f;
        // E.g. for w=1000 and h=200, the home logo gets left 25, top 12, width 190 and height 176.
        item(data, "iv_home_match_logo", w, h, .025f, cy, side, size);
        item(data, "iv_away_match_logo", w, h, .785f, cy, side, size);

        float nameY = .245f, nameH = .470f;
        item(data, "tv_home_match_name", w, h, .216f, nameY, .195f, nameH);
        item(data, "tv_away_match_name", w, h, .589f, nameY, .195f, nameH);
        place(data.findViewWithTag("match_versus"), w, h, .412f, .270f, .176f, .430f);

        place(data.findViewWithTag("match_schedule"), w, h, .250f, .765f, .500f, .190f);
    }

    static void item(View data, String idName, int w, int h, float lf, float tf, float wf, float hf) {
        int id = data.getResources().getIdentifier(idName, "id", data.getContext().getPackageName());
        place(data.findViewById(id), w, h, lf, tf, wf, hf);
    }

    /**
     * Fractions of w and h set margins and size; the view must have FrameLayout params, given the
     * cast. Unchanged values return early, so repeated calls at the same size request no new
     * layout.
     */
    static void place(View view, int w, int h, float lf, float tf, float wf, float hf) {
        if (view == null) return;
        int left = Math.round(w * lf), top = Math.round(h * tf), width = Math.round(w * wf), height = Math.round(h * hf);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.width == width && params.height == height
                && params.leftMargin == left && params.topMargin == top) return;
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    public static void loadCrest(ImageView view, String url) {
        Context ctx = view.getContext();
        ImageRequest request = new ImageRequest.Builder(ctx).data(url)
                .target(view).crossfade(false).build();
        Coil.imageLoader(ctx).enqueue(request);
    }
}
