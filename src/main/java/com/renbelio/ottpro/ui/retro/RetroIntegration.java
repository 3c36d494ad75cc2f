/*
 * Sets up the home screen's retro arcade icon. It runs HomeTools setup first, then looks the icon
 * up by resource name and shows it only when RemoteActivation reports retro as enabled. The icon
 * is made focusable for remote navigation, with a scale and alpha focus animation, and it opens
 * RetroCatalogActivity when clicked. The icon is then handed to HomeYouTube, which places a
 * YouTube button beside it.
 */
package com.renbelio.ottpro.ui.retro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.renbelio.ottpro.ui.home.HomeTools;
import com.renbelio.ottpro.ui.login.RemoteActivation;
import com.renbelio.ottpro.youtube.HomeYouTube;

public final class RetroIntegration {

    private RetroIntegration() {}

    public static void install(Activity activity) {
        HomeTools.install(activity);
        // The id is resolved by name at runtime. A layout without iv_retro_arcade yields null, so
        // the method returns early after HomeTools and skips the HomeYouTube install too.
        ImageView icon = activity.findViewById(activity.getResources()
                .getIdentifier("iv_retro_arcade", "id",
                        activity.getPackageName()));
        if (icon == null) return;
        icon.setVisibility(RemoteActivation
                .retroEnabled(activity) ? View.VISIBLE : View.GONE);
        icon.setFocusable(true);
        icon.setFocusableInTouchMode(true);
        icon.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            icon.setDefaultFocusHighlightEnabled(false);
        icon.setContentDescription("Abrir Retro Gamer");
        icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean focused) {
                // When focused, the icon grows to 116% at full opacity; when unfocused, it returns
                // to normal size at 86% opacity, animated over 140 ms.
                v.animate().scaleX(focused ? 1.16f : 1f)
                        .scaleY(focused ? 1.16f : 1f)
                        .alpha(focused ? 1f : 0.86f)
                        .setDuration(140).start();
            }
        });
        icon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checked again at click time rather than relying on the visibility set during
                // install.
                if (!RemoteActivation.retroEnabled(activity)) return;
                activity.startActivity(new Intent(activity,
                        RetroCatalogActivity.class));
            }
        });
        HomeYouTube.install(activity, icon);
    }
}
