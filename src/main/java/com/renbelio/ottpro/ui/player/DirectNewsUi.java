/*
 * Hides the crown reference view when the launching intent carries the extra_home_news_direct flag
 * set to true.
 */
package com.renbelio.ottpro.ui.player;

import android.app.Activity;
import android.view.View;

public final class DirectNewsUi {
    public static void prepare(Activity activity, View crownReference) {
        if (activity.getIntent().getBooleanExtra("extra_home_news_direct", false)) {
            crownReference.setVisibility(View.GONE);
        }
    }
}
