/*
 * Robolectric tests that pin the rules the music code depends on: the id formats, result
 * de-duplication and its freshness window, and scope cancellation. They also cover library
 * duplicate checks and a round trip through JSON. The last test seeds a stored favorite into the
 * music prefs, starts StandInServers and drives MainActivity through tagged views until the status
 * reports the preparation error.
 */
package com.jalrivik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.renbelio.ottpro.LoginFlowTest;
import com.renbelio.ottpro.stubs.StandInServers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the music jobs rest on: ids, results, scopes, the library and a failing track. */
@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {
    /**
     * Builds a track with a fixed title, artist and length. The test below shows that "curto"
     * comes out unavailable even though false is passed here.
     */
    static MusicModels.Track track(String id) { return new MusicModels.Track(id, "Faixa " + id, "Artista", "", "", "", 200, false, 0); }

    @Test public void idsResultsAndScopesFollowTheirRules() throws Exception {
        // An eleven-character id passes and the same id cut to ten characters fails.
        assertTrue(MusicModels.trackId("mareAlta001"));
        assertFalse(MusicModels.trackId("mareAlta01"));
        assertTrue(track("curto").unavailable);
        // "PLmare" passes while "XXmareAlta" fails, so the prefix decides.
        assertTrue(MusicModels.albumId("PLmare"));
        assertFalse(MusicModels.albumId("XXmareAlta"));
        assertEquals("", MusicConfig.artwork("https://example.com/a.jpg"));
        // 125,000 ms is two minutes and five seconds.
        assertEquals("2:05", MusicScreen.time(125_000));

        MusicDiscoveryProvider.Item a = MusicDiscoveryProvider.Item.song(track("mareAlta001"));
        // The duplicate and the null are both dropped, leaving one item. Created at 1,000 ms, the
        // result is fresh 29 minutes later but not at 30, and not before its creation time.
        MusicDiscoveryProvider.Result result = new MusicDiscoveryProvider.Result(Arrays.asList(a, a, null), null, "s", 1_000);
        assertEquals(1, result.items.size());
        assertTrue(result.fresh(1_000 + 29 * 60_000L));
        assertFalse(result.fresh(1_000 + 30 * 60_000L));
        assertFalse(result.fresh(999));

        MusicApi.Scope scope = new MusicApi.Scope();
        scope.cancel();
        // Once a scope is cancelled, check throws IOException.
        try { scope.check(); fail(); } catch (IOException expected) {}
    }

    @Test public void libraryRulesRefuseDuplicatesAndSurviveAReload() throws Exception {
        MusicLibrary library = new MusicLibrary(new JSONObject());
        String id = library.createPlaylist("  Viagem ");
        try { library.createPlaylist("viagem"); fail(); } catch (IllegalArgumentException expected) {}
        library.addToPlaylist(id, track("mareAlta001"));
        try { library.addToPlaylist(id, track("mareAlta001")); fail(); } catch (IllegalArgumentException expected) {}
        // Marking an unavailable track as a favorite is refused.
        try { library.toggleFavorite(track("curto")); fail(); } catch (IllegalArgumentException expected) {}
        library.record(track("mareAlta001"));
        library.record(track("mareAlta002"));
        // Rebuilding from json() keeps the playlists and the history, with the most recently
        // recorded track first.
        MusicLibrary again = new MusicLibrary(library.json());
        assertEquals("Viagem", again.playlists.get(id).name);
        assertEquals("mareAlta001", again.playlistTracks(id).get(0).id);
        assertEquals(Arrays.asList("mareAlta002", "mareAlta001"), again.historyIds);
    }

    @Test public void aTrackTheSiteDoesNotHaveShowsThePrepareError() throws Exception {
        StandInServers.start();
        JSONObject stored = new JSONObject().put("tracks", new JSONArray().put(track("semAudio000").json()))
                .put("favorites", new JSONArray(Collections.singletonList("semAudio000")));
        // The library is written to the key and prefs file that MainActivity reads, before the
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("ottplayer_music", 0).edit()
                .putString(MusicLibrary.key("local", "music"), stored.toString()).commit();
        MainActivity music = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Library, then favorites, then the first listed track.
        MusicScreenTest.tagged(music, "music-library").performClick();
        MusicScreenTest.tagged(music, "music-favorites").performClick();
        MusicScreenTest.tagged(music, "music-play-track-0").performClick();
        TextView status = (TextView) MusicScreenTest.tagged(music, "music-status");
        // waitFor polls until the status shows the preparation error for a track that has no
        // audio.
        LoginFlowTest.waitFor(() -> status.getText().toString().equals("Não foi possível preparar o áudio. Tente novamente."));
    }
}
