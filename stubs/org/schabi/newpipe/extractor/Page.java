/* Part of the NewPipe Extractor stand-in (see NewPipe): the address of a following page. */
package org.schabi.newpipe.extractor;

public final class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }

    public static boolean isValid(Page page) { return page != null && page.url != null && !page.url.isEmpty(); }
}
