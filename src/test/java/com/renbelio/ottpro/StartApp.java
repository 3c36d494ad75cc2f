/*
 * Prints, as plain text, what each screen of a full run shows. run() logs in with credentials from
 * system properties and opens home. It then opens the news shortcut's player, the video search
 * screen and the music screen, and prints the visible texts of each window. Unlike the tests, its
 * waits go through settle, which prints a timeout note and carries on. A sign-in that never gets
 * through prints the login screen and stops, so a run reports what it saw instead of failing on an
 * assertion.
 */
package com.renbelio.ottpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrivik.tv.MainActivity;

import com.renbelio.ottpro.smart.CatalogRefresh;
import com.renbelio.ottpro.stubs.StandInServers;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;
import com.renbelio.ottpro.ui.player.LivePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (mvn -q test -Pstart): starts the stand-in servers, launches the app as the
 * launcher does under Robolectric, types the login given by -Duser/-Dpass (demo/demo123 by
 * default) and prints what each screen shows: login, home (with its match crests), the player
 * grid that home's BBC News shortcut opens on a list without that station, the YouTube screen's
 * search for -Dvideo (maré) and the music screen, opened from home's Spotify card, searching
 * -Dsong (samba) and playing the first song found.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static void print(String screen, View v) {
        // Collects the texts first, then prints them under a '== name' header, one indented line
        // for each text.
        StringBuilder b = new StringBuilder();
        texts(v, b);
        System.out.println("== " + screen + b);
    }

    static void texts(View v, StringBuilder b) {
        // Skips invisible or gone views together with their whole subtree, so hidden panels add
        // nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only non-empty TextViews contribute; buttons and edit fields extend TextView, so their
        // labels and typed text are printed too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    @Test public void run() throws Exception {
        StandInServers.start();
        RenbeLioLoginActivity login = LoginFlowTest.start();
        print("Login", login.getWindow().getDecorView());
        Intent checked;
        try {
            checked = LoginFlowTest.signedIn(login, System.getProperty("user", "demo"), System.getProperty("pass", "demo123"));
        } catch (AssertionError timeout) {
            print("Login after sign-in", login.getWindow().getDecorView());
            return;
        }
        Activity homeScreen = LoginFlowTest.openHome(checked);
        // Any one completed refresh is enough here, because the printout only needs the catalogue
        // to have loaded once.
        LoginFlowTest.waitFor(() -> CatalogRefresh.completed > 0);
        print("Home", homeScreen.getWindow().getDecorView());
        System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        ViewGroup matches = homeScreen.findViewById(R.id.ll_matches);
        // Each match card has a home and an away crest, so all are shown when the drawables number
        // twice the cards; for example, 2 cards need 4. With no cards, 0 equals 0 and the wait
        // ends at once.
        settle(() -> crests(matches) == 2 * matches.getChildCount());
        System.out.println("== Crests shown: " + crests(matches) + " of " + 2 * matches.getChildCount());

        homeScreen.findViewById(R.id.btn_news_1).performClick();
        Activity news = Robolectric.buildActivity(LivePlayerActivity.class, shadowOf(homeScreen).getNextStartedActivity()).setup().get();
        System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        print("BBC News shortcut, player grid", news.getWindow().getDecorView());
        news.finish();

        homeScreen.getWindow().getDecorView().findViewWithTag("home_youtube").performClick();
        Intent open = shadowOf(homeScreen).getNextStartedActivity();
        Activity youtube = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        View videos = youtube.getWindow().getDecorView();
        HomeSearchTest.input(videos).setText(System.getProperty("video", "maré"));
        HomeSearchTest.described(videos, "Buscar", View.FIND_VIEWS_WITH_TEXT).performClick();
        // The loading text disappearing marks the end of the search, whether or not it found
        // videos.
        settle(() -> HomeSearchTest.described(videos, "Carregando vídeos", View.FIND_VIEWS_WITH_TEXT) == null);
        print("YouTube", videos);

        homeScreen.findViewById(R.id.card_bbb).performClick();
        Activity music = Robolectric.buildActivity(MainActivity.class, shadowOf(homeScreen).getNextStartedActivity()).setup().get();
        View songs = music.getWindow().getDecorView();
        ((EditText) songs.findViewWithTag("music-search")).setText(System.getProperty("song", "samba"));
        songs.findViewWithTag("music-search-submit").performClick();
        settle(() -> HomeSearchTest.described(songs, "Buscando conteúdo", View.FIND_VIEWS_WITH_TEXT) == null);
        // The view of the first song in the results; it is null when the search found nothing, and
        // then nothing is played.
        View first = songs.findViewWithTag("music-discovery-search-songs-0");
        if (first != null) {
            first.performClick();
            // The preferences key is written out literally here, while MusicScreenTest builds it
            // with MusicLibrary.key; a history starting with an opening quote means at least one
            // id was recorded.
            settle(() -> music.getSharedPreferences("ottplayer_music", 0).getString("music_library_local_music", "").contains("\"history\":[\""));
        }
        print("Music", songs);
    }

    /**
     * Counts, across all match cards, the home and away crest images that already have a drawable.
     */
    static int crests(ViewGroup matches) {
        int shown = 0;
        for (int i = 0; i < matches.getChildCount(); i++)
            for (int id : new int[] {R.id.iv_home_match_logo, R.id.iv_away_match_logo})
                if (((ImageView) matches.getChildAt(i).findViewById(id)).getDrawable() != null) shown++;
        return shown;
    }

    /** Waits for done, going on after the timeout. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Turns waitFor's timeout into a printed note, so the screens after a slow one are still
        // printed.
        try { LoginFlowTest.waitFor(done); } catch (AssertionError timeout) { System.out.println("(timed out)"); }
    }
}
