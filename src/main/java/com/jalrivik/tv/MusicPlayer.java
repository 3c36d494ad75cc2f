/*
 * Plays the queue held in a MusicState through a single ExoPlayer that is created lazily. Each
 * start() takes a revision from the state, resolves the audio address on a background thread and
 * posts the result to the main thread. Callbacks whose revision is stale are ignored. A static
 * weak owner lets only one instance play: a new start pauses the previous instance. A 500 ms tick
 * copies the engine position into the state, calls changed, and calls checkpoint at most every 5
 * seconds. The usual order is capture, then stopTransport, then the state change, then start.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Every method touches the state and the engine and is meant for the main thread; worker results
 * are posted back there.
 */
final class MusicPlayer {
    /**
     * changed follows any visible state change, checkpoint follows queue, mode and position
     * changes and fires from the tick, and played fires once per track selection.
     */
    interface Observer {
        void changed();
        void checkpoint();
        void played(MusicModels.Track track);
    }

    /**
     * Most recently started instance, held weakly so a discarded player does not stay reachable
     * through it.
     */
    private static WeakReference<MusicPlayer> owner = new WeakReference<>(null);

    final Context context;
    final WeakReference<Context> screenContext;
    final MusicApi api;
    final MusicState state;
    final Observer observer;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Random random = new Random();
    /**
     * Prepare tasks run one at a time in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(
        task -> new Thread(task, "MusicPrepare")
    );
    ExoPlayer engine;
    Future<?> pending;
    MusicApi.Scope prepareScope;
    MusicApi.Scope audioScope;
    Runnable timeout;
    Player.Listener listener;
    boolean disposed;
    /**
     * True once played() has fired for the current selection. Retries through start(true) keep it
     * set, so a recovered track is not counted twice.
     */
    boolean recorded;
    /**
     * Automatic retries used for the current selection; reset whenever a track is chosen or play()
     * is pressed.
     */
    int recoveries;
    long lastSave;

    MusicPlayer(Context context, MusicApi api, MusicState state, Observer observer) {
        this.context = context.getApplicationContext();
        this.screenContext = new WeakReference<>(context);
        this.api = api;
        this.state = state;
        this.observer = observer;
        // Starts the repeating tick when the player is built; dispose() removes it.
        handler.post(tick);
    }

    void select(List<MusicModels.Track> tracks, int index) {
        if (disposed || index < 0 || index >= tracks.size() || tracks.get(index).unavailable) {
            return;
        }
        // The old transport stops before the queue changes, so callbacks from the previous track
        // are already detached.
        stopTransport();
        // Playback restarts only when the state accepts the new selection.
        if (state.select(tracks, index)) {
            recoveries = 0;
            recorded = false;
            start(false);
        }
    }

    void play() {
        // Nothing happens if playback is already wanted, so repeated presses do not restart the
        // track.
        if (disposed || state.current() == null || state.wantsPlayback) {
            return;
        }
        // After an error the next start forces the address to be resolved again.
        boolean failed = "error".equals(state.status);
        if ("ended".equals(state.status)) {
            state.position = 0L;
        }
        recoveries = 0;
        start(failed);
    }

    void toggle() {
        if (state.wantsPlayback) {
            pause();
        } else {
            play();
        }
    }

    void pause() {
        if (disposed) {
            return;
        }
        capture();
        state.pause();
        stopTransport();
        observer.checkpoint();
        observer.changed();
    }

    void next() {
        adjacent(1, false);
    }

    void previous() {
        // More than 3 s into a track restarts it: at 4,500 ms the track seeks to 0, while at 2,000
        // ms the previous track is chosen.
        if (state.position > 3_000L) {
            seek(0L);
            return;
        }
        adjacent(-1, false);
    }

    /**
     * fromEnd is true only when a track finished by itself. The position is captured before
     * stopTransport because stopping clears the engine's media.
     */
    void adjacent(int step, boolean fromEnd) {
        if (disposed) {
            return;
        }
        boolean wasPlaying = state.wantsPlayback;
        capture();
        stopTransport();
        state.pause();
        if (state.advance(step, fromEnd, random)) {
            recorded = false;
            recoveries = 0;
            // A manual skip always starts the new track. An automatic advance starts it only if
            // playback was wanted, otherwise it only shows the new track.
            if (wasPlaying || !fromEnd) {
                start(false);
            } else {
                observer.changed();
            }
        } else {
            // No further track: the status becomes "ended" after a natural end and "paused" after
            // a manual skip.
            state.status = fromEnd ? "ended" : "paused";
            observer.checkpoint();
            observer.changed();
        }
    }

    void seek(long position) {
        if (disposed || state.current() == null) {
            return;
        }
        long duration = duration();
        // With a known duration of 200,000 ms, a request for 250,000 becomes 200,000. Negative
        // values become 0, and with an unknown duration only the lower bound applies.
        state.position = Math.max(0L, duration > 0L ? Math.min(duration, position) : position);
        // Without loaded media only the stored position changes, and attach() later seeks to it.
        if (engine != null && engine.getMediaItemCount() > 0) {
            engine.seekTo(state.position);
        }
        observer.checkpoint();
        observer.changed();
    }

    /**
     * Uses the engine's millisecond duration when it is positive; C.TIME_UNSET is negative and
     * falls through. Otherwise the track's seconds are multiplied by 1,000, so 215 becomes
     * 215,000.
     */
    long duration() {
        long engineDuration = engine == null ? C.TIME_UNSET : engine.getDuration();
        return engineDuration > 0L ? engineDuration
            : state.current() == null ? 0L : state.current().duration * 1_000L;
    }

    void shuffle() {
        state.setShuffle(!state.shuffle, random);
        observer.checkpoint();
        observer.changed();
    }

    void repeat() {
        // Cycles through the values 0, 1 and 2, then back to 0.
        state.repeat = (state.repeat + 1) % 3;
        observer.checkpoint();
        observer.changed();
    }

    void enqueue(MusicModels.Track track) {
        state.enqueue(track);
        observer.checkpoint();
        observer.changed();
    }

    void jump(int index) {
        if (index < 0 || index >= state.queue.size()) {
            return;
        }
        // Choosing the current index goes through play(), which does nothing if playback is
        // already wanted.
        if (index == state.index) {
            play();
            return;
        }
        capture();
        stopTransport();
        state.pause();
        state.index = index;
        state.position = 0L;
        recorded = false;
        recoveries = 0;
        start(false);
    }

    /**
     * Only removing the current item stops the transport. Playback resumes only if it was wanted
     * and the queue still has a current track.
     */
    void remove(int index) {
        boolean current = index == state.index;
        boolean shouldResume = state.wantsPlayback;
        if (current) {
            capture();
            stopTransport();
        }
        state.remove(index);
        if (current && shouldResume && state.current() != null) {
            recorded = false;
            recoveries = 0;
            start(false);
        }
        observer.checkpoint();
        observer.changed();
    }

    void move(int index, int direction) {
        state.moveInOrder(index, direction);
        observer.checkpoint();
        observer.changed();
    }

    void clear() {
        capture();
        stopTransport();
        state.clear();
        observer.checkpoint();
        observer.changed();
    }

    /**
     * The engine position is read only when media is loaded and the engine is READY or ENDED. In
     * other states state.position is left as stored.
     */
    void capture() {
        if (engine != null && engine.getMediaItemCount() > 0
            && (engine.getPlaybackState() == Player.STATE_READY
            || engine.getPlaybackState() == Player.STATE_ENDED)) {
            state.position = Math.max(0L, engine.getCurrentPosition());
        }
    }

    void start(boolean forceResolve) {
        if (disposed || state.current() == null) {
            return;
        }
        // Pauses any other live instance so that two players never play at once.
        MusicPlayer active = owner.get();
        if (active != null && active != this) {
            active.pause();
        }
        owner = new WeakReference<>(this);
        stopTransport();
        // The new revision makes every callback tied to an earlier start stale.
        long revision = state.begin();
        MusicModels.Track track = state.current();
        observer.changed();
        // Kept in prepareScope so stopTransport can cancel an in-flight prepare.
        MusicApi.Scope scope = new MusicApi.Scope(30_000L);
        prepareScope = scope;
        pending = worker.submit(() -> {
            try {
                String url = api.prepare(track.id, forceResolve, scope).toString();
                handler.post(() -> {
                    if (!live(revision)) {
                        return;
                    }
                    // The prepare is finished, so the scope no longer needs cancelling.
                    prepareScope = null;
                    attach(track, url, revision);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (live(revision)) {
                        // Failure messages are shown as they are; any other exception gets a
                        // generic message.
                        fail(error instanceof MusicApi.Failure ? error.getMessage()
                            : "Não foi possível preparar o áudio. Tente novamente.");
                    }
                });
            }
        });
        // Backstop of 32 s. It fails the track only if it is still "loading" and the revision is
        // still current.
        timeout = () -> {
            if (live(revision) && "loading".equals(state.status)) {
                fail("A preparação do áudio demorou demais. Tente novamente.");
            }
        };
        handler.postDelayed(timeout, 32_000L);
    }

    // A revision is stale once another track has been started.
    boolean live(long revision) {
        return !disposed && state.accepts(revision);
    }

    void attach(MusicModels.Track track, String url, long revision) {
        if (!live(revision)) {
            return;
        }
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        // The engine is built once and reused for later tracks; stopTransport only stops and
        // clears it, and dispose() releases it. The true argument lets the engine handle audio
        // focus.
        if (engine == null) {
            engine = new ExoPlayer.Builder(context).build();
            engine.setAudioAttributes(
                new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            );
            engine.setHandleAudioBecomingNoisy(true);
        }
        // A fresh scope for this track's audio requests, cancelled by stopTransport.
        audioScope = new MusicApi.Scope();
        OkHttpDataSource.Factory source = new OkHttpDataSource.Factory(
            api.audioFactory(audioScope)
        ).setUserAgent("VortexMusic/1.0");
        // Bound to this track and revision. Each callback first drops events from a superseded
        // start.
        listener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (!live(revision)) {
                    return;
                }
                if (playing) {
                    state.status = "playing";
                    if (!recorded) {
                        recorded = true;
                        observer.played(track);
                    }
                }
                observer.changed();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!live(revision)) {
                    return;
                }
                // Advancing is posted rather than run inside the listener, because adjacent()
                // stops and clears the engine and removes this listener.
                if (playbackState == Player.STATE_ENDED) {
                    handler.post(() -> {
                        if (live(revision)) {
                            adjacent(1, true);
                        }
                    });
                    return;
                } else if (playbackState == Player.STATE_READY) {
                    if (timeout != null) {
                        handler.removeCallbacks(timeout);
                    }
                    state.status = engine.isPlaying() ? "playing" : "ready";
                } else if (playbackState == Player.STATE_BUFFERING) {
                    state.status = "loading";
                    armBufferTimeout(revision);
                }
                observer.changed();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Audio focus loss or noisy output becomes a full pause(), so the state, the
                // transport and the observers all follow.
                if (live(revision) && !playWhenReady
                    && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                    || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
                    handler.post(() -> { if (live(revision)) { pause(); } });
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!live(revision)) {
                    return;
                }
                // Keeps the later of the stored and engine positions so a retry resumes where the
                // failure happened.
                long failedAt = Math.max(state.position, engine.getCurrentPosition());
                int status = 0;
                // Walks the cause chain for the first HTTP response code; it stays 0 when there is
                // none.
                for (Throwable current = error; current != null; current = current.getCause()) {
                    if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                        status = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
                        break;
                    }
                }
                boolean refreshable = status == 404 || status == 410 || status == 416
                    || status == 500 || status == 502 || status == 503 || status == 504
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
                // One automatic retry with a freshly resolved address.
                if (refreshable && recoveries++ < 1) {
                    // The first refreshable error passes the check (0 < 1) and sets recoveries to
                    // 1, so a second refreshable error fails the track.
                    state.position = failedAt;
                    handler.post(() -> { if (live(revision)) { start(true); } });
                } else {
                    // 401 and 403 use the API's own failure text; everything else gets a generic
                    // message.
                    fail(status == 401 || status == 403
                        ? MusicApi.Failure.message(status, "")
                        : "Não foi possível reproduzir esta faixa. Pressione Reproduzir para tentar novamente.");
                }
            }
        };
        engine.addListener(listener);
        MediaItem item = new MediaItem.Builder().setMediaId(track.id).setUri(url).build();
        engine.setMediaSource(new ProgressiveMediaSource.Factory(source).createMediaSource(item));
        // The seek comes before prepare so playback begins at the stored position.
        engine.seekTo(state.position);
        engine.prepare();
        engine.play();
        armBufferTimeout(revision);
    }

    /**
     * Replaces any pending timeout, so only one timer is active at a time.
     */
    void armBufferTimeout(long revision) {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        timeout = () -> {
            if (live(revision) && "loading".equals(state.status)) {
                fail("O áudio parou de responder. Tente novamente.");
            }
        };
        handler.postDelayed(timeout, 30_000L);
    }

    void fail(String message) {
        // The position is captured before stopTransport clears the media, so the play press after
        // an error can resume there.
        capture();
        state.pause();
        stopTransport();
        state.status = "error";
        state.error = message;
        observer.checkpoint();
        observer.changed();
    }

    /**
     * Can be called repeatedly. It cancels the timer, the prepare future (with interrupt) and both
     * scopes, detaches the listener, and stops and clears the engine without releasing it.
     */
    void stopTransport() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
        if (prepareScope != null) {
            prepareScope.cancel();
            prepareScope = null;
        }
        if (audioScope != null) {
            audioScope.cancel();
            audioScope = null;
        }
        if (engine != null) {
            if (listener != null) {
                engine.removeListener(listener);
            }
            listener = null;
            engine.pause();
            engine.stop();
            engine.clearMediaItems();
        }
    }

    /**
     * The state is paused before disposed is set. Once disposed is set, live() rejects every later
     * callback. Removing all handler messages also ends the tick and any posted results.
     */
    void dispose() {
        if (disposed) {
            return;
        }
        capture();
        state.pause();
        disposed = true;
        stopTransport();
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (engine != null) {
            engine.release();
            engine = null;
        }
        // Cleared only if this instance is still the owner, so a newer player stays registered.
        if (owner.get() == this) {
            owner.clear();
        }
        observer.checkpoint();
    }

    /**
     * Runs every 500 ms on the main thread. lastSave starts at 0, so the first tick always
     * checkpoints.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed) {
                return;
            }
            if (engine != null && (engine.getPlaybackState() == Player.STATE_READY
                || engine.isPlaying())) {
                state.position = Math.max(0L, engine.getCurrentPosition());
            }
            observer.changed();
            if (System.currentTimeMillis() - lastSave > 5_000L) {
                observer.checkpoint();
                lastSave = System.currentTimeMillis();
            }
            handler.postDelayed(this, 500L);
        }
    };
}
