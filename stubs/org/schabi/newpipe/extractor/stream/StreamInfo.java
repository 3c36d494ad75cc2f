/* Part of the NewPipe Extractor stand-in (see NewPipe): a video page, {"name", "audio": [{url, bitrate}]}. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public final class StreamInfo {
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(JSONObject answer) {
        JSONArray audio = answer.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            JSONObject o = audio.optJSONObject(i);
            if (o != null) audioStreams.add(new AudioStream(o.optString("url"), o.optInt("bitrate", -1)));
        }
    }

    /**
     * Ignores the service and fills only audio streams, unlike the library's StreamInfo.
     */
    public static StreamInfo getInfo(YoutubeService service, String url) throws IOException {
        return new StreamInfo(StandInSite.read(url));
    }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
