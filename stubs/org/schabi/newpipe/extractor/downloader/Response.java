/* Part of the NewPipe Extractor stand-in (see NewPipe). */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int responseCode;
    private final String responseBody;

    /**
     * Drops message, headers and latestUrl, which the library keeps.
     */
    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
            String responseBody, String latestUrl) {
        this.responseCode = responseCode; this.responseBody = responseBody;
    }

    public int responseCode() { return responseCode; }

    public String responseBody() { return responseBody; }
}
