/*
 * Stand-in for the NewPipe Extractor library (not served by a registry): only the members the
 * music screen calls. Its extractors read a YouTube-like stand-in service through the app's own
 * Downloader; see StandInSite for the setting that points it at a host.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    public static void init(Downloader d) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
