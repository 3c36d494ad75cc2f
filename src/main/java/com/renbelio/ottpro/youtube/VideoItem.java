package com.renbelio.ottpro.youtube;

/** One video of a YouTube row, as the search feed and the saved lists give it. */
public final class VideoItem {
    public final String id, title, channel, channelId, thumbnail, duration, views;
    public final long published;

    public VideoItem(String id, String title, String channel, String channelId, String thumbnail,
                     String duration, String views, long published) {
        this.id = id; this.title = title; this.channel = channel; this.channelId = channelId;
        this.thumbnail = thumbnail; this.duration = duration; this.views = views; this.published = published;
    }
}
