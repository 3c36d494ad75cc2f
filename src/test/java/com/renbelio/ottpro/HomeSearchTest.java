package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renbelio.ottpro.smart.CatalogRefresh;
import com.renbelio.ottpro.stubs.StandInServers;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;
import com.renbelio.ottpro.ui.player.LivePlayerActivity;
import com.renbelio.ottpro.ui.vod.VodDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home after login: the catalogue refresh, then search by a folded name without adult titles. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test public void searchFindsAChannelByAFoldedNameAndOpensIt() throws Exception {
        StandInServers.start();
        RenbeLioLoginActivity login = LoginFlowTest.start();
        Activity home = LoginFlowTest.openHome(LoginFlowTest.signedIn(login, "demo", "demo123"));
        LoginFlowTest.waitFor(() -> CatalogRefresh.completed > 0 && CatalogRefresh.runs == CatalogRefresh.completed);

        // A match with one known broadcast plays it; the retro icon opens the retro catalogue.
        ViewGroup matches = home.findViewById(R.id.ll_matches);
        LoginFlowTest.waitFor(() -> matches.getChildCount() == 2);
        matches.getChildAt(1).findViewById(R.id.card_match).performClick();
        assertEquals(101, shadowOf(home).getNextStartedActivity().getIntExtra("extra_channel_id", 0));
        home.findViewById(R.id.iv_retro_arcade).performClick();
        assertEquals("com.renbelio.ottpro.ui.retro.RetroCatalogActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.tv_search).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AdapterView<?> grid = dialog.findViewWithTag("search_results");
        input(dialog).setText("espn");
        LoginFlowTest.waitFor(() -> grid.getAdapter().getCount() == 1);
        input(dialog).setText("adulto");
        LoginFlowTest.waitFor(() -> grid.getAdapter().getCount() == 0);
        input(dialog).setText("espn");
        LoginFlowTest.waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid, 0, 0);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals("com.renbelio.ottpro.ui.player.LivePlayerActivity", player.getComponent().getClassName());
        assertEquals(101, player.getIntExtra("extra_channel_id", 0));
        LivePlayerActivity live = Robolectric.buildActivity(LivePlayerActivity.class, player).setup().get();
        java.lang.reflect.Field exo = LivePlayerActivity.class.getDeclaredField("player");
        exo.setAccessible(true);
        androidx.media3.exoplayer.ExoPlayer exoPlayer = (androidx.media3.exoplayer.ExoPlayer) exo.get(live);
        assertEquals(StandInServers.iptvUrl + "live/demo/demo123/101.ts",
                exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        LoginFlowTest.waitFor(() -> exoPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        live.finish();

        // A movie opens its detail with the catalogue's year and rating.
        home.findViewById(R.id.tv_search).performClick();
        View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AdapterView<?> movies = again.findViewWithTag("search_results");
        input(again).setText("o filme");
        LoginFlowTest.waitFor(() -> movies.getAdapter().getCount() == 1);
        movies.performItemClick(movies, 0, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        Activity vod = Robolectric.buildActivity(VodDetailActivity.class, detail).setup().get();
        assertEquals("O Filme", ((TextView) vod.findViewById(R.id.tv_vod_title)).getText().toString());
        assertEquals("Filme · 2021 · ★ 7.5", ((TextView) vod.findViewById(R.id.tv_vod_info)).getText().toString());
    }
}
