/*
 * Fetches music search results, album track lists and playable audio URLs through the NewPipe
 * extractor and maps them into MusicModels objects. Each search, album and prepare operation runs
 * inside nativeCall, which checks the Scope and the session, publishes the Scope in a thread-local
 * and turns other failures into IOException. The static initializer installs a Downloader into
 * NewPipe that sends every extractor HTTP request through the DIRECT client and registers each
 * call with the current Scope. Cancelling a Scope therefore aborts requests already in flight, and
 * its deadline caps how long they may take. Audio downloads go through audioFactory on the STREAMS
 * client, and their calls join the same Scope.
 */
package com.jalrivik.tv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

final class MusicApi {
    /**
     * Used for every extractor request: 10 seconds to connect and 25 seconds between reads, with a
     * Scope possibly setting a shorter per-call timeout on top.
     */
    static final OkHttpClient DIRECT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build();
    /**
     * Built from DIRECT so it keeps the connect and read timeouts, with the whole-call timeout set
     * to 0, which OkHttp treats as no limit, so long audio downloads are not cut off.
     */
    static final OkHttpClient STREAMS = DIRECT.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS).build();
    /**
     * Set by nativeCall while a work item runs so the static Downloader, which has no other access
     * to the caller, can find the Scope.
     */
    static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    static {
        NewPipe.init(new Downloader() {
            @Override public Response execute(Request request) throws IOException {
                // Requests outside a scope get a 30 second deadline.
                Scope scope = CURRENT.get(); if (scope == null) scope = new Scope(30000L);
                // Fails before any network work if the scope is cancelled, the thread is
                // interrupted or the deadline has passed.
                scope.check();
                okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(request.url());
                for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
                    for (String v : h.getValue()) b.addHeader(h.getKey(), v);
                }
                byte[] body = request.dataToSend();
                // A null body is passed for bodiless methods such as GET; a body is sent with no
                // media type, so only the copied headers describe it.
                b.method(request.httpMethod(), body == null ? null : RequestBody.create(body, null));
                // Registering the call lets Scope.cancel abort it mid-flight and applies the
                // remaining deadline as its timeout.
                Call c = DIRECT.newCall(b.build()); scope.add(c);
                try (okhttp3.Response r = c.execute()) {
                    // A missing body becomes the empty string; the second check discards a
                    // response that arrived after cancellation or after the deadline.
                    String text = r.body() == null ? "" : r.body().string(); scope.check();
                    return new Response(r.code(), r.message(),
                            r.headers().toMultimap(), text, r.request().url().toString());
                } finally { scope.remove(c); }
            }
        });
    }
    final MusicConfig config; final BooleanSupplier validSession;
    volatile boolean closed;

    interface Work<T> { T run() throws Exception; }
    interface DeviceCredential { String get() throws IOException; }
    static final class AlbumPage {
        final List<MusicModels.Album> albums; final Page next;
        AlbumPage(List<MusicModels.Album> albums, Page next) { this.albums = albums; this.next = next; }
    }

    MusicApi(MusicConfig config, DeviceCredential credential, String costEncoding, BooleanSupplier valid) {
        this.config = config; validSession = valid;
    }

    MusicApi(MusicConfig config, DeviceCredential credential, String costEncoding, BooleanSupplier valid,
            OkHttpClient client) {
        this(config, credential, costEncoding, valid);
    }

    /**
     * Cancellation and deadline token shared by one operation's HTTP calls; every method
     * synchronizes on it, so a cancel from another thread cannot interleave with add.
     */
    static final class Scope {
        final long deadlineNanos; private final Set<Call> calls = new HashSet<>();
        private boolean cancelled;
        Scope() { this(0); }
        /**
         * A timeout of 0 or less means no deadline, stored as Long.MAX_VALUE.
         */
        Scope(long timeoutMillis) { deadlineNanos = timeoutMillis <= 0 ? Long.MAX_VALUE :
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis); }
        synchronized void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Música cancelada");
            if (System.nanoTime() > deadlineNanos) throw new InterruptedIOException("Tempo de preparação esgotado");
        }
        synchronized void add(Call call) throws IOException { check(); calls.add(call);
            // The call's timeout becomes the time remaining, at least 1 ns; a Scope(30000) that
            // adds a call 12 seconds later gives it 18 seconds.
            if (deadlineNanos != Long.MAX_VALUE) call.timeout().timeout(
                    Math.max(1, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS); }
        synchronized void remove(Call call) { calls.remove(call); }
        /**
         * Iterates over a copy, then forgets the calls; because cancelled stays true, any later
         * add fails in check.
         */
        synchronized void cancel() { cancelled = true; for (Call c : new ArrayList<>(calls)) c.cancel(); calls.clear(); }
    }

    /**
     * Fails if the scope fails, if this API was closed, or if the session supplier reports the
     * session as no longer valid.
     */
    void check(Scope scope) throws IOException {
        scope.check();
        if (closed || !validSession.getAsBoolean()) throw new IOException("Sessão de música encerrada.");
    }
    <T> T nativeCall(Scope scope, Work<T> work) throws IOException {
        // The thread-local is cleared in finally, so a pooled thread does not carry a stale Scope
        // into later requests.
        check(scope); CURRENT.set(scope);
        // The check after run drops a result that finished after cancel or close; IOExceptions
        // pass through unchanged and anything else becomes a generic IOException with its cause
        // kept.
        try { T result = work.run(); check(scope); return result; }
        catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Não foi possível consultar a música. Tente novamente.", e); }
        finally { CURRENT.remove(); }
    }
    /**
     * Trimmed queries outside 2 to 150 characters are rejected, so " a " fails with length 1; the
     * filter goes in as a one-item content filter with an empty sort filter.
     */
    SearchExtractor search(String query, String filter) throws Exception {
        String q = query.trim();
        if (q.length() < 2 || q.length() > 150) throw new IOException("Digite entre 2 e 150 caracteres.");
        YoutubeService service = ServiceList.YouTube;
        SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory()
                .fromQuery(q, Collections.singletonList(filter), ""));
        extractor.fetchPage();
        return extractor;
    }

    static String image(List<Image> thumbnails) {
        // Takes the last thumbnail's URL, or the empty string when there are none.
        return thumbnails.isEmpty() ? "" : thumbnails.get(thumbnails.size() - 1).getUrl();
    }
    static MusicModels.Track track(StreamInfoItem t, String album, String albumName, int number) {
        // The track id is the v query parameter of the item URL; an unparseable URL or a missing
        // parameter gives an empty id.
        HttpUrl url = HttpUrl.parse(t.getUrl()); String id = url == null ? "" : url.queryParameter("v");
        return new MusicModels.Track(id == null ? "" : id, t.getName(), t.getUploaderName(),
                image(t.getThumbnails()), album, albumName, t.getDuration(), false, number);
    }
    List<MusicModels.Track> searchSongs(String query, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            List<MusicModels.Track> tracks = new ArrayList<>();
            // Only stream items become tracks, other result kinds are skipped, and only the first
            // page is read.
            ListExtractor.InfoItemsPage<InfoItem> page = search(query, "music_songs").getInitialPage();
            for (InfoItem item : page.getItems()) if (item instanceof StreamInfoItem) {
                tracks.add(track((StreamInfoItem) item, "", "", 0));
            }
            return tracks;
        });
    }

    List<MusicModels.Album> searchAlbums(String query, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            List<MusicModels.Album> albums = new ArrayList<>();
        ListExtractor.InfoItemsPage<InfoItem> page = search(query, "music_albums").getInitialPage();
        for (InfoItem item : page.getItems()) if (item instanceof PlaylistInfoItem) {
            PlaylistInfoItem p = (PlaylistInfoItem) item; HttpUrl u = HttpUrl.parse(p.getUrl());
            // The id is the list query parameter, or else the last path segment, so a .../browse/X
            // URL yields X; items whose id MusicModels.albumId rejects are dropped.
            String id = u == null ? null : u.queryParameter("list");
            if (id == null && u != null) id = u.pathSegments().get(u.pathSize() - 1);
            if (MusicModels.albumId(id)) albums.add(MusicModels.Album.summary(new JSONObject()
                    .put("id", id).put("name", p.getName()).put("artist", p.getUploaderName())
                    .put("cover", image(p.getThumbnails()))));
        }
            return albums;
        });
    }
    /**
     * Paged form of searchAlbums: a null cursor loads the first page, otherwise the page at the
     * cursor, and the returned next page is the cursor for the following call. The query is
     * trimmed but not length-checked.
     */
    AlbumPage albumsPage(String query, Page cursor, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            YoutubeService service = ServiceList.YouTube;
        SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory()
                .fromQuery(query.trim(), Collections.singletonList("music_albums"), ""));
        ListExtractor.InfoItemsPage<InfoItem> page;
        if (cursor == null) { extractor.fetchPage(); page = extractor.getInitialPage(); }
        else page = extractor.getPage(cursor);
        List<MusicModels.Album> albums = new ArrayList<>();
        for (InfoItem item : page.getItems()) if (item instanceof PlaylistInfoItem) {
            PlaylistInfoItem p = (PlaylistInfoItem) item; HttpUrl u = HttpUrl.parse(p.getUrl());
            String id = u == null ? null : u.queryParameter("list");
            if (id == null && u != null) id = u.pathSegments().get(u.pathSize() - 1);
            if (MusicModels.albumId(id)) albums.add(MusicModels.Album.summary(new JSONObject()
                    .put("id", id).put("name", p.getName()).put("artist", p.getUploaderName())
                    .put("cover", image(p.getThumbnails()))));
        }
            return new AlbumPage(albums, page.getNextPage());
        });
    }
    MusicModels.Album album(String id, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            if (!MusicModels.albumId(id)) throw new IOException("Álbum indisponível.");
        // Ids starting with MPRE are opened as browse pages, and all others as playlist URLs.
        String url = (id.startsWith("MPRE") ? "https://music.youtube.com/browse/"
                : "https://music.youtube.com/playlist?list=") + id;
        YoutubeService service = ServiceList.YouTube;
        PlaylistInfo info = PlaylistInfo.getInfo(service, url);
        List<MusicModels.Track> tracks = new ArrayList<>();
        // Numbering starts at 1 and continues across continuation pages because it comes from the
        // running list size.
        for (StreamInfoItem t : info.getRelatedItems()) tracks.add(track(t, id, info.getName(), tracks.size() + 1));
        Page next = info.getNextPage(); int pages = 0;
        while (Page.isValid(next)) {
            // Rechecking on each page stops a cancelled load between pages; more than 50
            // continuation pages, or more than 1000 tracks, aborts the load.
            check(scope); if (++pages > 50) throw new IOException("Álbum muito extenso.");
            ListExtractor.InfoItemsPage<StreamInfoItem> more =
                    PlaylistInfo.getMoreItems(service, url, next);
            for (StreamInfoItem t : more.getItems())
                tracks.add(track(t, id, info.getName(), tracks.size() + 1));
            next = more.getNextPage();
            if (tracks.size() > 1000) throw new IOException("Álbum muito extenso.");
        }
            if (tracks.isEmpty()) throw new IOException("Álbum sem faixas disponíveis.");
            return new MusicModels.Album(new JSONObject().put("id", id).put("name", info.getName())
                    .put("artist", info.getUploaderName()).put("cover", image(info.getThumbnails())),
                    true, tracks);
        });
    }

    HttpUrl prepare(String id, boolean force, Scope scope) throws IOException {
        return nativeCall(scope, () -> {
            if (!MusicModels.trackId(id)) throw new IOException("Faixa indisponível.");
        StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube,
                "https://www.youtube.com/watch?v=" + id);
        AudioStream best = null;
        // Keeps the URL-delivered stream with the highest average bitrate; on a tie the first one
        // seen stays, because the comparison is strict.
        for (AudioStream stream : info.getAudioStreams()) if (stream.isUrl() &&
                (best == null || stream.getAverageBitrate() > best.getAverageBitrate())) best = stream;
        HttpUrl url = best == null ? null : HttpUrl.parse(best.getContent());
        // No stream, an unparseable URL and a plain http URL all give the same error.
        if (url == null || !url.isHttps()) throw new IOException("Áudio indisponível para esta faixa.");
            return url;
        });
    }

    /**
     * Calls are built on STREAMS without the Authorization and X-App-Connection headers and are
     * tied to the scope; if the check fails, the call is cancelled before it is returned, so
     * executing it fails instead of starting a download.
     */
    Call.Factory audioFactory(Scope scope) {
        return request -> {
            Call call = STREAMS.newCall(request.newBuilder().removeHeader("Authorization")
                    .removeHeader("X-App-Connection").build());
            try { check(scope); scope.add(call); } catch (IOException e) { call.cancel(); }
            return call;
        };
    }
    /**
     * Every later check, and so every nativeCall and every new audio call, fails with the
     * session-ended error.
     */
    void close() { closed = true; }

    static final class Failure extends IOException {
        final int status; final String code;
        Failure(int status, String code) {
            super(message(status, code)); this.status = status; this.code = code;
        }
        static String message(int status, String code) {
            // Order matters: 401, 403 and 429 take precedence over the code, and the code takes
            // precedence over 503 and 504, so status 503 with code SOURCE_RESTRICTED gives the
            // source message.
            if (status == 401 || status == 403)
                return "Acesso à música não autorizado. Atualize sua sessão ou fale com o suporte.";
            if (status == 429) return "Muitas solicitações. Aguarde um pouco e tente novamente.";
            if (code.equals("SOURCE_RESTRICTED"))
                return "Esta faixa está indisponível na fonte de áudio.";
            if (status == 503) return "O serviço de música está indisponível ou ocupado. Tente novamente.";
            if (status == 504) return "O serviço de música demorou a responder. Tente novamente.";
            return "Não foi possível carregar esta música. Verifique a conexão e tente novamente.";
        }
    }
}
