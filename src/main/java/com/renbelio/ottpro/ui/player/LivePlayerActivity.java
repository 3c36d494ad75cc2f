/*
 * Live player: plays a channel of the cached live list (server/live/user/pass/id.ts) with media3
 * ExoPlayer, and shows the channel grid when no channel is given or a news station is missing;
 * the grid lists the categories that the caller's extras ask for.
 * HomeTools.liveKey reaches catalogVisible, playing, session, setCatalogVisible and
 * focusCurrentChannel by name.
 */
package com.renbelio.ottpro.ui.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.renbelio.ottpro.data.AppConfigRenbeLio;
import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.data.SessionPrefs;
import com.renbelio.ottpro.data.model.LiveChannel;
import com.renbelio.ottpro.data.model.XtreamCategory;
import com.renbelio.ottpro.perf.SearchSafety;
import com.renbelio.ottpro.ui.home.HomeTools;
import com.renbelio.ottpro.ui.home.NewsShortcut;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * These fields are package-private, and the header notes that HomeTools.liveKey reaches them by
 * name. Renaming any of them affects that code.
 */
public class LivePlayerActivity extends Activity {
    boolean catalogVisible;
    LiveChannel playing;
    SessionPrefs session;
    ExoPlayer player;
    ListView grid;
    TextView title;
    /**
     * Holds the grid's channels in display order. A grid position indexes straight into this list,
     * so it must stay in step with the adapter's names.
     */
    final List<LiveChannel> channels = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionPrefs(this);
        FrameLayout root = new FrameLayout(this);
        SurfaceView video = new SurfaceView(this);
        root.addView(video);
        title = new TextView(this);
        title.setTextSize(22); title.setTextColor(0xffffffff); title.setBackgroundColor(0x99000000);
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // When browseIfMissing returns true, the lookup below never picks a channel, even if the
        // id matches, so the grid opens instead.
        boolean browse = NewsShortcut.browseIfMissing(this);
        DirectNewsUi.prepare(this, title);
        grid = new ListView(this);
        grid.setBackgroundColor(0xee101418);
        int wanted = getIntent().getIntExtra("extra_channel_id", 0);
        LiveChannel chosen = null;
        // If several cached channels share the wanted id, the last one wins.
        for (LiveChannel c : RenbeLioCache.INSTANCE.getLiveAll()) if (!browse && c.getId() == wanted) chosen = c;
        Set<String> shown = gridCategories(chosen);
        // A null set keeps every cached channel, while an empty set keeps none and leaves the grid
        // empty.
        for (LiveChannel c : RenbeLioCache.INSTANCE.getLiveAll()) if (shown == null || shown.contains(c.getCategoryId())) channels.add(c);
        List<String> names = new ArrayList<>();
        for (LiveChannel c : channels) names.add(c.getName());
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener((parent, view, position, id) -> { play(channels.get(position)); setCatalogVisible(false); });
        root.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The player is built after title exists and before play is called, because play uses
        // both.
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(video);
        if (chosen != null) play(chosen);
        // The grid is visible exactly when nothing is playing.
        setCatalogVisible(playing == null);
    }

    /**
     * The live categories the grid lists: with extra_category_keys those whose folded name holds a
     * key, with extra_strict_category the chosen channel's own; null lists every channel.
     */
    private Set<String> gridCategories(LiveChannel chosen) {
        Set<String> ids = new HashSet<>();
        String[] keys = getIntent().getStringArrayExtra("extra_category_keys");
        // Category keys take precedence over the strict flag. Each key and each category name go
        // through SearchSafety.fold before the substring test. A category matching no key is left
        // out, so keys that match nothing yield an empty grid.
        if (keys != null) {
            for (XtreamCategory category : RenbeLioCache.INSTANCE.getLiveCategories())
                for (String key : keys)
                    if (SearchSafety.fold(category.getCategoryName()).contains(SearchSafety.fold(key))) ids.add(category.getCategoryId());
            return ids;
        }
        // The strict flag applies only when a channel was chosen; otherwise every channel is
        // listed.
        if (chosen == null || !getIntent().getBooleanExtra("extra_strict_category", false)) return null;
        ids.add(chosen.getCategoryId());
        return ids;
    }

    void play(LiveChannel channel) {
        playing = channel;
        title.setText(channel.getName());
        // Trailing slashes on the active DNS are stripped first. For example, a DNS ending in "/",
        // user u, password p and id 42 give .../live/u/p/42.ts.
        String url = AppConfigRenbeLio.INSTANCE.getActiveDns().replaceAll("/+$", "") + "/live/"
                + session.getUsername() + "/" + session.getPassword() + "/" + channel.getId() + ".ts";
        // setMediaItem replaces whatever was loaded, so picking another channel restarts playback
        // on the new stream.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    void setCatalogVisible(boolean visible) {
        catalogVisible = visible;
        grid.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void focusCurrentChannel() {
        // indexOf returns -1 when the playing channel is not in the filtered grid, and the max
        // turns that into the first row.
        int position = playing == null ? 0 : Math.max(0, channels.indexOf(playing));
        grid.setSelection(position);
        grid.requestFocus();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // HomeTools.liveKey handles the key first, and the default dispatch runs only when it
        // returns false.
        return HomeTools.liveKey(this, event) || super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // Back hides the grid only when a channel is playing behind it; otherwise it closes the
        // screen.
        if (catalogVisible && playing != null) setCatalogVisible(false); else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Releasing the player frees its decoders and network resources before the activity goes
        // away.
        player.release();
        super.onDestroy();
    }
}
