/* Part of the NewPipe Extractor stand-in (see NewPipe): a channel page, {"name", "avatars"}. */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public final class ChannelInfo {
    private final List<Image> avatars;

    private ChannelInfo(JSONObject answer) { avatars = StandInSite.images(answer.optJSONArray("avatars")); }

    /**
     * The service argument is ignored; the library uses it to pick the channel extractor.
     */
    public static ChannelInfo getInfo(YoutubeService service, String url) throws IOException {
        return new ChannelInfo(StandInSite.read(url));
    }

    public List<Image> getAvatars() { return avatars; }
}
