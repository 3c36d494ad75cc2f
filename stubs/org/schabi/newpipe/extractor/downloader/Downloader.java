/* Part of the NewPipe Extractor stand-in (see NewPipe): the app's HTTP client, given to NewPipe.init. */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;

public abstract class Downloader {
    public Response get(String url) throws IOException {
        return execute(new Request("GET", url, Collections.emptyMap(), null));
    }

    public abstract Response execute(Request request) throws IOException;
}
