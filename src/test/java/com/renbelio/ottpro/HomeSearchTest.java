/*
 * Exercises the signed-in home screen end to end. home() starts the local servers, logs in through
 * LoginFlowTest's helpers and waits until the catalogue refresh that the login triggered has
 * finished. Each test then clicks home's shortcuts or search dialog and inspects the activities
 * these start, using the intents Robolectric records. first and described locate views without
 * resource ids, by type or by text. Methods run in name order, so the channel search test runs
 * before the video search test. Both share CatalogRefresh's static counters and whatever the app
 * persisted in the earlier test.
 */
package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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
// Run after another home test, the live player found no saved account (state left behind under
// Robolectric), so the test with the live player runs first.
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class HomeSearchTest {
    /** The first view of a type in the tree under v. */
    static <T extends View> T first(View v, Class<T> type) {
        // Depth-first pre-order: the root itself wins before its children, and children are
        // searched left to right, so the result is the first match in layout order, or null when
        // nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The search dialog and the video screen each have the one input the tests type into, so the
     * first EditText is enough.
     */
    static EditText input(View v) { return first(v, EditText.class); }

    /** Signs in and opens home once its catalogue refresh has finished. */
    static Activity home() throws Exception {
        StandInServers.start();
        RenbeLioLoginActivity login = LoginFlowTest.start();
        // Snapshot of the completed count before login, so the wait below ignores refreshes that
        // an earlier test in the same JVM already finished.
        int done = CatalogRefresh.completed;
        Activity home = LoginFlowTest.openHome(LoginFlowTest.signedIn(login, "demo", "demo123"));
        // Requires a refresh newer than the snapshot and none still running (runs equals
        // completed), so the catalogue is settled before the test searches it.
        LoginFlowTest.waitFor(() -> CatalogRefresh.completed > done && CatalogRefresh.runs == CatalogRefresh.completed);
        return home;
    }

    @Test public void searchFindsAChannelByAFoldedNameAndOpensIt() throws Exception {
        Activity home = home();

        // A match with one known broadcast plays it; the retro icon opens the retro catalogue, the
        // Spotify card the music screen.
        ViewGroup matches = home.findViewById(R.id.ll_matches);
        // The cards come from the panel's matches endpoint; a count of two means both entries
        // arrived.
        LoginFlowTest.waitFor(() -> matches.getChildCount() == 2);
        // A match at half time ("Fim do 1º tempo") is live, above the one still to start.
        assertEquals("AO VIVO", ((TextView) matches.getChildAt(0).findViewWithTag("match_status")).getText().toString());
        ImageView crest = matches.getChildAt(1).findViewById(R.id.iv_home_match_logo);
        // The crest image loads separately from the card's text, and the test waits for it before
        // clicking the card.
        LoginFlowTest.waitFor(() -> crest.getDrawable() != null);
        matches.getChildAt(1).findViewById(R.id.card_match).performClick();
        // getNextStartedActivity removes the intent it returns, so each click here is followed by
        // exactly one read, which keeps later reads lined up with their clicks.
        assertEquals(101, shadowOf(home).getNextStartedActivity().getIntExtra("extra_channel_id", 0));
        home.findViewById(R.id.iv_retro_arcade).performClick();
        assertEquals("com.renbelio.ottpro.ui.retro.RetroCatalogActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.card_bbb).performClick();
        assertEquals("com.jalrivik.tv.MainActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // BBC News is not in the list: the player opens its grid on the news category alone.
        home.findViewById(R.id.btn_news_1).performClick();
        // The intent that home recorded is replayed into a real player activity, so the player's
        // setup runs as it would on a real launch.
        LivePlayerActivity news = Robolectric.buildActivity(LivePlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AdapterView<?> newsGrid = first(news.getWindow().getDecorView(), AdapterView.class);
        // The adapter items are channel names as strings: only the news category's two channels
        // are listed.
        assertEquals(2, newsGrid.getAdapter().getCount());
        assertEquals("CNN Brasil", newsGrid.getAdapter().getItem(0));
        news.finish();
        // CNN is, also as "CNN BR HD", which wins on quality: it plays straight away, without the
        // channel title over the picture.
        home.findViewById(R.id.btn_news_0).performClick();
        org.robolectric.android.controller.ActivityController<LivePlayerActivity> cnnScreen =
                Robolectric.buildActivity(LivePlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        LivePlayerActivity cnn = cnnScreen.get();
        assertEquals(202, cnn.getIntent().getIntExtra("extra_channel_id", 0));
        // title is private, so it is read by reflection to check that it is hidden when a channel
        // plays straight away.
        java.lang.reflect.Field title = LivePlayerActivity.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals(View.GONE, ((View) title.get(cnn)).getVisibility());
        // Ends this player's lifecycle before the search flow builds another player activity.
        cnnScreen.destroy();

        home.findViewById(R.id.tv_search).performClick();
        // Search opens as a dialog, not an activity, so its views are reached through the window
        // of the latest dialog shown.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AdapterView<?> grid = dialog.findViewWithTag("search_results");
        input(dialog).setText("espn");
        // The result list updates from the typed text asynchronously, so each setText is followed
        // by a poll; typing the same query again after the empty result checks that the list fills
        // again.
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
        // The private player field holds the media3 ExoPlayer; the URI of its current item shows
        // which stream URL the app built from the account and channel id.
        java.lang.reflect.Field exo = LivePlayerActivity.class.getDeclaredField("player");
        exo.setAccessible(true);
        androidx.media3.exoplayer.ExoPlayer exoPlayer = (androidx.media3.exoplayer.ExoPlayer) exo.get(live);
        // The URL follows live/user/password/id.ts under the IPTV server's base URL; the /live/
        // handler serves the sample file only for a stream id listed for that account.
        assertEquals(StandInServers.iptvUrl + "live/demo/demo123/101.ts",
                exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        // The player reaches READY only after the local server actually served the stream, so this
        // proves the URL resolves and not just that it was built.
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
        // The info line joins the kind, the catalogue's year and its rating with ' · ', so a
        // change in either value breaks this assertion.
        assertEquals("Filme · 2021 · ★ 7.5", ((TextView) vod.findViewById(R.id.tv_vod_info)).getText().toString());
    }

    /**
     * Returns the first view whose text or content description, chosen by how, contains text (the
     * framework's match is case-insensitive), or null when there is none.
     */
    static View described(View root, String text, int how) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, how);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test public void youTubeSearchListsTheMatchingVideosAndChoosingOnePlaysIt() throws Exception {
        Activity home = home();
        // The video screen's class is taken from the recorded intent, so the test launches
        // whatever home opened without naming that class.
        home.getWindow().getDecorView().findViewWithTag("home_youtube").performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity youtube = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        View root = youtube.getWindow().getDecorView();
        input(root).setText("maré");
        described(root, "Buscar", View.FIND_VIEWS_WITH_TEXT).performClick();
        LoginFlowTest.waitFor(() -> described(root, "Onda Azul, Maré Alta", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);
        // A video that does not match the query must be absent, which shows that the list is
        // filtered and not shown whole.
        assertEquals(null, described(root, "Estrada de Terra, Viola do Sertão", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION));
        described(root, "Samba da Maré, Maré Alta", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        // The chosen video plays in a WebView loaded through loadDataWithBaseURL; the check reads
        // that HTML for the embedded video id.
        String page = shadowOf(first(root, android.webkit.WebView.class)).getLastLoadDataWithBaseURL().data;
        org.junit.Assert.assertTrue(page.contains("videoId:'mareAlta001'"));
    }
}
