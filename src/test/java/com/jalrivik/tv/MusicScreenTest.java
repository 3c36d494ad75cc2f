/*
 * Drives the music screen's activity under Robolectric in a landscape television configuration. A
 * helper finds views by tag, and another types a query and clicks the submit view. One test marks
 * a found song as a favourite, rebuilds the activity and plays the song from favourites, then
 * checks the play history. The other checks the length message for a too-short query.
 * StandInServers is started before each test because the searches go to its local HTTP servers.
 */
package com.jalrivik.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renbelio.ottpro.LoginFlowTest;
import com.renbelio.ottpro.stubs.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The music screen on a television, against the YouTube stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-television")
public class MusicScreenTest {
    /**
     * StandInServers.start returns at once when its servers already run, so calling it before
     * every test keeps one set of servers and ports for the whole JVM.
     */
    @Before public void servers() throws Exception { StandInServers.start(); }

    /**
     * Searches the whole decor view and returns null when no view carries the tag; the waits below
     * use that null to mean the content has not loaded yet.
     */
    static View tagged(Activity a, String tag) { return a.getWindow().getDecorView().findViewWithTag(tag); }

    static void search(Activity a, String text) {
        ((EditText) tagged(a, "music-search")).setText(text);
        tagged(a, "music-search-submit").performClick();
    }

    @Test public void aFoundSongStaysAFavouriteAfterARestartAndPlays() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity music = first.get();
        search(music, "samba maré");
        // Search results arrive asynchronously, so the test polls until the songs section exists
        // before clicking it.
        LoginFlowTest.waitFor(() -> tagged(music, "music-all-search-songs") != null);
        tagged(music, "music-all-search-songs").performClick();
        assertEquals("Samba da Maré, Maré Alta. Reproduzir", tagged(music, "music-play-track-0").getContentDescription().toString());
        tagged(music, "music-track-options-0").performClick();
        // Picks the first entry of the track's options dialog; the favourites check after the
        // restart depends on this entry adding the track.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The first activity is fully torn down, so the new instance below can only find the
        // favourite through what was persisted.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        tagged(again, "music-library").performClick();
        tagged(again, "music-favorites").performClick();
        tagged(again, "music-play-track-0").performClick();
        // Play history is written asynchronously into the shared preferences file under the
        // library key, so the test polls until the stored JSON history holds exactly the one
        // played id.
        LoginFlowTest.waitFor(() -> again.getSharedPreferences("ottplayer_music", 0)
                .getString(MusicLibrary.key("local", "music"), "").contains("\"history\":[\"mareAlta001\"]"));
    }

    @Test public void aTooShortSearchShowsTheScreensMessage() {
        MainActivity music = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With its spaces this is three characters, so the 2-to-150 message is expected only
        // because the screen trims input before checking the length.
        search(music, " a ");
        assertEquals("Digite entre 2 e 150 caracteres para buscar.", ((TextView) tagged(music, "music-status")).getText().toString());
    }
}
