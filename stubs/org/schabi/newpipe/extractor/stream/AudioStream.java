/* Part of the NewPipe Extractor stand-in (see NewPipe): an audio stream delivered by URL. */
package org.schabi.newpipe.extractor.stream;

public final class AudioStream {
    private final String content;
    private final int averageBitrate;

    public AudioStream(String content, int averageBitrate) { this.content = content; this.averageBitrate = averageBitrate; }

    public boolean isUrl() { return true; }

    public int getAverageBitrate() { return averageBitrate; }

    public String getContent() { return content; }
}
