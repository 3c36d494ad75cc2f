/* Part of the NewPipe Extractor stand-in (see NewPipe): a playlist or album in a list. */
package org.schabi.newpipe.extractor.playlist;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public final class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;

    public PlaylistInfoItem(String url, String name, List<Image> thumbnails, String uploaderName) {
        super(url, name, thumbnails); this.uploaderName = uploaderName;
    }

    public String getUploaderName() { return uploaderName; }
}
