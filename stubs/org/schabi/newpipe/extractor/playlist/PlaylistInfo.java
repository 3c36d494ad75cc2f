/*
 * Part of the NewPipe Extractor stand-in (see NewPipe): a playlist page, {"name", "uploader",
 * "thumbnails", "items", "next"}, and its following pages.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class PlaylistInfo {
    private final String name, uploaderName;
    private final List<Image> thumbnails;
    private final List<StreamInfoItem> relatedItems;
    private final Page nextPage;

    private PlaylistInfo(JSONObject answer) {
        name = answer.optString("name"); uploaderName = answer.optString("uploader");
        thumbnails = StandInSite.images(answer.optJSONArray("thumbnails"));
        relatedItems = StandInSite.items(answer.optJSONArray("items")); nextPage = StandInSite.next(answer);
    }

    /**
     * The service argument is ignored here.
     */
    public static PlaylistInfo getInfo(YoutubeService service, String url) throws IOException {
        return new PlaylistInfo(StandInSite.read(url));
    }

    /**
     * Reads the page alone, ignoring service and url, which the library uses to build the playlist
     * extractor.
     */
    public static ListExtractor.InfoItemsPage<StreamInfoItem> getMoreItems(YoutubeService service, String url, Page page)
            throws IOException {
        return ListExtractor.page(StandInSite.read(page.getUrl()));
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<StreamInfoItem> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
