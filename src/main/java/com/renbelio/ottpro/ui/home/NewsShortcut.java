/*
 * Sends the user from a home button into the live player for a news station, then picks that
 * station's channel once the player is running. `open` starts the player with a slot index and
 * news category keys. The player's `browseIfMissing` reads the slot back from its own intent and
 * scores each cached live channel with `NewsMatcher`. It then either writes the winning channel id
 * into that intent or clears it and reports that the grid should be shown.
 */
package com.renbelio.ottpro.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.data.model.LiveChannel;

import java.util.List;

/** Abre/seleciona um canal de notícias da lista principal. */
public final class NewsShortcut {

    private static final String SLOT = "ott_player_news_slot";
    /**
     * The indexes match the station codes returned by `NewsMatcher.station`, so a slot and a
     * station code are compared directly.
     */
    private static final String[] NAMES = {"CNN Brasil", "BBC News", "GloboNews", "SBT News"};

    public static void label(View button, int slot) {
        if (slot >= 0 && slot < NAMES.length) button.setContentDescription(NAMES[slot]);
    }

    public static void open(Activity activity, int slot) {
        if (slot < 0 || slot >= NAMES.length) return;
        Intent intent = new Intent();
        // The player class is named by string, so the intent gets an explicit component without a
        // compile-time reference.
        intent.setClassName(activity, "com.renbelio.ottpro.ui.player.LivePlayerActivity");
        intent.putExtra(SLOT, slot);
        intent.putExtra("extra_category_keys",
                new String[] {"noticias", "notícia", "news", "jornalismo"});
        activity.startActivity(intent);
    }

    /** @return true quando nenhum canal da estação pedida foi encontrado e a grade deve ser exibida. */
    public static boolean browseIfMissing(Activity activity) {
        Intent intent = activity.getIntent();
        int slot = intent.getIntExtra(SLOT, -1);
        if (slot < 0 || slot >= NAMES.length) return false;
        // An id of 0 means no match was found. A starting score of -1 lets any candidate scoring 0
        // or more win.
        int id = 0, score = -1;
        List<LiveChannel> channels = RenbeLioCache.INSTANCE.getLiveAll();
        if (channels != null) for (LiveChannel channel : channels) {
            if (channel == null || channel.getId() <= 0) continue;
            int found = NewsMatcher.station(channel.getName());
            // A match on the name is worth 10. A match on `newsGuideId` is worth 0 and counts only
            // when the name matches no station at all. With quality adding at most 4, a name match
            // always wins: "CNN Brasil FHD" scores 13, while a 4K guide-only match scores 4.
            int adjusted = found == slot ? 10 : found < 0 && NewsMatcher.station(channel.newsGuideId) == slot ? 0 : -1;
            if (adjusted < 0) continue;
            adjusted += NewsMatcher.quality(channel.getName());
            // The strict comparison keeps the first channel in list order when scores tie.
            if (adjusted > score) {
                score = adjusted;
                id = channel.getId();
            }
        }
        if (id != 0) {
            // These extras go on the activity's own intent, so later `getIntent()` reads in the
            // player see the chosen channel.
            intent.putExtra("extra_channel_id", id);
            intent.putExtra("extra_home_news_direct", true);
            return false;
        }
        // Leftover extras from an earlier match are removed, so the player cannot open a stale
        // channel.
        intent.removeExtra("extra_channel_id");
        intent.removeExtra("extra_home_news_direct");
        Toast.makeText(activity, NAMES[slot] + " não identificado nesta lista. Escolha um canal na grade.", Toast.LENGTH_SHORT).show();
        return true;
    }
}
