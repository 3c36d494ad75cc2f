/*
 * Home: header (search, user, retro icon, clock, network, brand), the live card, the news
 * shortcuts and the match agenda that the panel serves. The catalogue itself is loaded by
 * CatalogRefresh into RenbeLioCache; search and the player read it from there.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renbelio.ottpro.R;
import com.renbelio.ottpro.data.SessionPrefs;
import com.renbelio.ottpro.data.remote.PanelClientStudioTonnyLiveCode;
import com.renbelio.ottpro.pro.VisualSearch;
import com.renbelio.ottpro.smart.CatalogRefresh;
import com.renbelio.ottpro.smart.MatchDirect;
import com.renbelio.ottpro.ui.common.StandardViewport;
import com.renbelio.ottpro.ui.common.SupportDialog;
import com.renbelio.ottpro.ui.retro.RetroIntegration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The clock, the network icon and the match list all need the views of activity_home, so they run
 * only after setContentView.
 */
public class HomeActivityTonnySlc extends AppCompatActivity {
    /**
     * This handler is bound to the main looper, so the clock runnable it posts can update views
     * directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Redraws the header time as HH:mm and then reposts itself 30 seconds later. onCreate posts
     * the first run and onDestroy removes the callback, so the loop lives exactly as long as the
     * activity. Locale.ROOT keeps the format independent of the device language.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            ((TextView) findViewById(R.id.tv_system_time)).setText(
                    new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()));
            // With a 30-second period, the displayed minute can trail the real clock by up to 30
            // seconds.
            main.postDelayed(this, 30_000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        StandardViewport.install(this);
        SessionPrefs session = new SessionPrefs(this);
        ((TextView) findViewById(R.id.tv_login)).setText(session.getUsername());
        // getSystemService may return null. A missing manager and having no active network both
        // fall through to the Ethernet icon, as does every network type other than Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        ((ImageView) findViewById(R.id.iv_net_type)).setImageResource(net != null
                && net.getType() == ConnectivityManager.TYPE_WIFI ? R.drawable.ic_net_wifi : R.drawable.ic_net_ethernet);
        findViewById(R.id.ll_brand_container).setOnClickListener(v -> SupportDialog.show(this));
        RetroIntegration.install(this);
        // The player is started by class name with no extras. LivePlayerActivity then reads the
        // default channel id 0 and, unless some cached channel has id 0, opens on its channel
        // grid.
        findViewById(R.id.card_all_channels).setOnClickListener(v -> startActivity(new Intent()
                .setClassName(this, "com.renbelio.ottpro.ui.player.LivePlayerActivity")));
        findViewById(R.id.card_bbb).setOnClickListener(v -> startActivity(new Intent()
                .setClassName(this, "com.jalrivik.tv.MainActivity")));
        // The four news buttons get slots 0 to 3. NewsShortcut uses the same slot index both to
        // label a button and to open its target.
        int[] news = {R.id.btn_news_0, R.id.btn_news_1, R.id.btn_news_2, R.id.btn_news_3};
        for (int slot = 0; slot < news.length; slot++) {
            // The lambda needs an effectively final copy of the loop index.
            final int s = slot;
            View button = findViewById(news[slot]);
            NewsShortcut.label(button, slot);
            button.setOnClickListener(v -> NewsShortcut.open(this, s));
        }
        VisualSearch.fitSpotify(findViewById(android.R.id.content));
        // The match fetch starts on its own thread before the catalog refresh, and the clock is
        // posted last.
        loadMatches();
        CatalogRefresh.enter(this);
        main.post(clock);
    }

    private void loadMatches() {
        // The network call runs on a named worker thread, off the main thread. Any exception
        // becomes an empty list, which showMatches renders as a single "no match" row.
        new Thread(() -> {
            List<MatchItem> matches;
            try { matches = FootballCard.ordered(PanelClientStudioTonnyLiveCode.matches()); }
            catch (Exception e) { matches = java.util.Collections.emptyList(); }
            final List<MatchItem> shown = matches;
            // The result can arrive after the activity has closed, and binding rows then would
            // touch a destroyed view tree.
            runOnUiThread(() -> { if (!isDestroyed()) showMatches(shown); });
        }, "home-matches").start();
    }

    private void showMatches(List<MatchItem> matches) {
        ViewGroup list = findViewById(R.id.ll_matches);
        // Clearing the list first means a repeated call replaces the rows instead of appending to
        // them.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // With no match a single row says so (FootballCard labels a null match).
        for (int i = 0; i < Math.max(1, matches.size()); i++) {
            MatchItem item = matches.isEmpty() ? null : matches.get(i);
            // Passing false for attachToRoot gives the row the list's layout params, but the row
            // is only added after it has been bound.
            View row = inflater.inflate(R.layout.item_renbelio_match, list, false);
            MatchCardUi.bind(row, item);
            if (item != null) {
                ((TextView) row.findViewById(R.id.tv_home_match_name)).setText(item.getHome());
                ((TextView) row.findViewById(R.id.tv_away_match_name)).setText(item.getAway());
                ((TextView) row.findViewWithTag("match_schedule")).setText(item.getTime());
                MatchCardUi.loadCrest(row.findViewById(R.id.iv_home_match_logo), item.getHomeLogo());
                MatchCardUi.loadCrest(row.findViewById(R.id.iv_away_match_logo), item.getAwayLogo());
                MatchDirect.bind(row, item);
                row.findViewById(R.id.card_match).setOnClickListener(v -> MatchDirect.open(this, v));
            }
            list.addView(row);
        }
    }

    @Override protected void onDestroy() {
        // Removing the clock callback stops the 30-second loop. Otherwise the handler would keep
        // the activity reachable and keep calling findViewById on it.
        main.removeCallbacks(clock);
        VisualSearch.destroy(this);
        super.onDestroy();
    }
}
