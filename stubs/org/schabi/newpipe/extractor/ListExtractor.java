/* Part of the NewPipe Extractor stand-in (see NewPipe): a paged list read from the site. */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public abstract class ListExtractor<T extends InfoItem> {
    private final String url;
    private JSONObject first;

    protected ListExtractor(String url) { this.url = url; }

    /**
     * Reads again on every call, unlike the library, whose fetchPage returns at once after the
     * first fetch.
     */
    public void fetchPage() throws IOException { first = StandInSite.read(url); }

    public InfoItemsPage<T> getInitialPage() throws IOException {
        if (first == null) throw new IllegalStateException("fetchPage was not called");
        return page(first);
    }

    public InfoItemsPage<T> getPage(Page page) throws IOException {
        if (!Page.isValid(page)) throw new IllegalArgumentException("Invalid page");
        return page(StandInSite.read(page.getUrl()));
    }

    /** The items and next page of an answer. */
    public static <T extends InfoItem> InfoItemsPage<T> page(JSONObject answer) {
        return new InfoItemsPage<>(StandInSite.items(answer.optJSONArray("items")), StandInSite.next(answer));
    }

    public static final class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page next;

        public InfoItemsPage(List<T> items, Page next) { this.items = items; this.next = next; }

        public List<T> getItems() { return items; }

        public Page getNextPage() { return next; }
    }
}
