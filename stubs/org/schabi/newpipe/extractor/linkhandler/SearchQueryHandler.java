/*
 * Part of the NewPipe Extractor stand-in (see NewPipe): a search as a YouTube Music address,
 * https://music.youtube.com/search?q=...&filter=... (the first content filter, if any).
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SearchQueryHandler {
    private final String url;

    SearchQueryHandler(String query, List<String> contentFilters) {
        url = "https://music.youtube.com/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + (contentFilters.isEmpty() ? "" : "&filter=" + URLEncoder.encode(contentFilters.get(0), StandardCharsets.UTF_8));
    }

    public String getUrl() { return url; }
}
