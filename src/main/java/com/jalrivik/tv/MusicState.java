/*
 * Playback state of the music screen: the queue, its play order (slots of the queue, shuffled or
 * not), the current slot, position, shuffle and repeat (0 off, 1 all, 2 one), whether playback is
 * wanted, the shown status and error, and a revision that makes callbacks of an earlier start
 * stale. It is kept as JSON in the library's playback section.
 */
package com.jalrivik.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicState {
    final List<MusicModels.Track> queue = new ArrayList<>();
    final List<Integer> order = new ArrayList<>();
    int index = -1, repeat;
    long position;
    boolean shuffle, wantsPlayback;
    String status = "idle", error = "";
    private long revision;

    static MusicState restore(JSONObject json) {
        MusicState state = new MusicState();
        if (json == null) return state;
        state.queue.addAll(MusicModels.tracks(json.optJSONArray("queue")));
        JSONArray order = json.optJSONArray("order");
        for (int i = 0; order != null && i < order.length(); i++) {
            int slot = order.optInt(i, -1);
            if (slot >= 0 && slot < state.queue.size() && !state.order.contains(slot)) state.order.add(slot);
        }
        state.shuffle = json.optBoolean("shuffle");
        // An order that does not cover the queue exactly is rebuilt in queue order.
        if (state.order.size() != state.queue.size()) { state.order.clear(); for (int i = 0; i < state.queue.size(); i++) state.order.add(i); }
        int index = json.optInt("index", -1);
        state.index = index >= 0 && index < state.queue.size() ? index : -1;
        state.position = Math.max(0L, json.optLong("position"));
        state.repeat = Math.floorMod(json.optInt("repeat"), 3);
        if (state.current() != null) state.status = "paused";
        return state;
    }

    JSONObject json() {
        try {
            JSONArray tracks = new JSONArray(), slots = new JSONArray();
            for (MusicModels.Track track : queue) tracks.put(track.json());
            for (int slot : order) slots.put(slot);
            return new JSONObject().put("queue", tracks).put("order", slots).put("index", index)
                    .put("position", position).put("shuffle", shuffle).put("repeat", repeat);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    MusicModels.Track current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }

    /** A new start: earlier revisions become stale and playback is wanted. */
    long begin() { revision++; status = "loading"; error = ""; wantsPlayback = true; return revision; }

    boolean accepts(long revision) { return this.revision == revision; }

    void pause() {
        revision++; wantsPlayback = false;
        if (status.equals("loading") || status.equals("playing") || status.equals("ready")) status = "paused";
    }

    /** Replaces the queue with tracks, starting at start; refused for an unavailable start. */
    boolean select(List<MusicModels.Track> tracks, int start) {
        if (start < 0 || start >= tracks.size() || tracks.get(start).unavailable) return false;
        queue.clear(); queue.addAll(tracks); index = start; position = 0L; arrange(new Random());
        return true;
    }

    /** Play order in queue order, or shuffled behind the current track. */
    void arrange(Random random) {
        order.clear(); for (int i = 0; i < queue.size(); i++) if (i != index) order.add(i);
        if (shuffle) Collections.shuffle(order, random);
        if (index >= 0) order.add(shuffle ? 0 : index, index);
    }

    void setShuffle(boolean on, Random random) { shuffle = on; arrange(random); }

    /**
     * Moves step places in the play order, skipping unavailable tracks; repeat one replays the
     * track at its natural end, and repeat all wraps (reshuffling at the end when shuffled).
     */
    boolean advance(int step, boolean fromEnd, Random random) {
        if (current() == null) return false;
        if (fromEnd && repeat == 2) { position = 0L; return true; }
        int at = order.indexOf(index);
        for (int tries = 0; tries < order.size(); tries++) {
            at += step;
            if (at < 0 || at >= order.size()) {
                if (repeat != 1) return false;
                if (at >= order.size() && shuffle) Collections.shuffle(order, random);
                at = Math.floorMod(at, order.size());
            }
            if (!queue.get(order.get(at)).unavailable) { index = order.get(at); position = 0L; return true; }
        }
        return false;
    }

    void enqueue(MusicModels.Track track) {
        queue.add(track); order.add(queue.size() - 1);
        if (index < 0) { index = queue.size() - 1; position = 0L; status = "paused"; }
    }

    /** Removes a queue slot; removing the current track makes the next one in play order current. */
    void remove(int slot) {
        if (slot < 0 || slot >= queue.size()) return;
        int at = order.indexOf(slot);
        queue.remove(slot); order.remove(at);
        for (int i = 0; i < order.size(); i++) if (order.get(i) > slot) order.set(i, order.get(i) - 1);
        if (slot == index) {
            position = 0L; index = order.isEmpty() ? -1 : order.get(Math.min(at, order.size() - 1));
            if (index < 0) { wantsPlayback = false; status = "idle"; }
        } else if (slot < index) index--;
    }

    /** Moves a queue slot one place up (-1) or down (1) in the play order. */
    void moveInOrder(int slot, int direction) {
        int at = order.indexOf(slot), to = at + direction;
        if (at < 0 || to < 0 || to >= order.size()) return;
        Collections.swap(order, at, to);
    }

    void clear() {
        revision++; queue.clear(); order.clear(); index = -1; position = 0L;
        wantsPlayback = false; status = "idle"; error = "";
    }
}
