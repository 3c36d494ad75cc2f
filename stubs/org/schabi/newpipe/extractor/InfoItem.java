/* Part of the NewPipe Extractor stand-in (see NewPipe): one search or list result. */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class InfoItem {
    private final String url, name;
    private final List<Image> thumbnails;

    protected InfoItem(String url, String name, List<Image> thumbnails) {
        this.url = url; this.name = name; this.thumbnails = thumbnails;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }
}
