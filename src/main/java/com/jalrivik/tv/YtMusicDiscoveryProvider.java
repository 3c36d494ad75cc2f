/*
 * Fetches one page of YouTube Music search results for a section and turns them into Items. The
 * work runs inside api.nativeCall under the given scope. The section's kind picks the search
 * filter, and a null page means a fresh search, while any other page continues an earlier one. The
 * returned Result carries the items, the page to request next, the source label and the time of
 * the fetch.
 */
package com.jalrivik.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

final class YtMusicDiscoveryProvider implements MusicDiscoveryProvider {
    final MusicApi api;

    YtMusicDiscoveryProvider(MusicApi api) { this.api = api; }

    @Override
    public String source() { return "YouTube Music · recomendações de busca"; }

    @Override
    public Result fetch(Section section, Page page, MusicApi.Scope scope) throws Exception {
        return api.nativeCall(scope, () -> {
            // The kind picks the filter: "song", "artist" and "playlist" map to their own filters,
            // and any other kind falls back to music_albums.
            String filter = section.kind.equals("song") ? "music_songs"
                    : section.kind.equals("artist") ? "music_artists"
                    : section.kind.equals("playlist") ? "music_playlists" : "music_albums";
            YoutubeService service = ServiceList.YouTube;
            SearchExtractor search = service.getSearchExtractor(
                    service.getSearchQHFactory().fromQuery(section.query,
                            Collections.singletonList(filter), ""));
            ListExtractor.InfoItemsPage<InfoItem> next;
            // A fresh search has to run fetchPage before getInitialPage, while later pages are
            // requested directly with the page token.
            if (page == null) {
                search.fetchPage();
                next = search.getInitialPage();
            } else {
                next = search.getPage(page);
            }
            List<Item> items = new ArrayList<>();
            for (InfoItem item : next.getItems()) {
                if (item instanceof StreamInfoItem) {
                    // Streams become tracks, and tracks marked unavailable are skipped.
                    MusicModels.Track track = MusicApi.track((StreamInfoItem) item, "", "", 0);
                    if (!track.unavailable) items.add(Item.song(track));
                } else if (item instanceof PlaylistInfoItem) {
                    PlaylistInfoItem playlist = (PlaylistInfoItem) item;
                    // The id comes from the "list" query parameter, or else from the last path
                    // segment. For example, a URL ending in playlist?list=X gives X, and one
                    // ending in /browse/Y gives Y.
                    HttpUrl parsed = HttpUrl.parse(playlist.getUrl());
                    String albumId = parsed == null ? null : parsed.queryParameter("list");
                    if (albumId == null && parsed != null && !parsed.pathSegments().isEmpty()) {
                        albumId = parsed.pathSegments().get(parsed.pathSize() - 1);
                    }
                    // Only ids accepted by MusicModels.albumId become collection items, tagged
                    // with the section's kind.
                    if (MusicModels.albumId(albumId)) items.add(Item.collection(
                            MusicModels.Album.summary(new JSONObject().put("id", albumId)
                                    .put("name", playlist.getName())
                                    .put("artist", playlist.getUploaderName())
                                    .put("cover", MusicApi.image(playlist.getThumbnails()))),
                            section.kind));
                } else if (item instanceof ChannelInfoItem) {
                    // Channels become artist items keyed by their URL, with an empty subtitle.
                    items.add(new Item(item.getUrl(), item.getName(), "",
                            MusicApi.image(item.getThumbnails()), "artist", null, null));
                }
            }
            return new Result(items, next.getNextPage(), source(), System.currentTimeMillis());
        });
    }
}
