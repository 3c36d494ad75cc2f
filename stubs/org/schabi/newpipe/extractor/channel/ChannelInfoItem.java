/* Part of the NewPipe Extractor stand-in (see NewPipe): a channel (artist) in a list. */
package org.schabi.newpipe.extractor.channel;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public final class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(String url, String name, List<Image> thumbnails) { super(url, name, thumbnails); }
}
