// Stand-in for the OpenTok SDK's Stream (see Session.java for why): a published stream of a
// connection; public so a run can hand the app the desk adjuster's stream.
package com.opentok.android;

/**
 * Has no name, audio flag or video size, unlike OpenTok's Stream.
 */
public class Stream {
    private final String streamId;
    private final Connection connection;
    private final boolean hasVideo;

    public Stream(String streamId, Connection connection, boolean hasVideo) {
        this.streamId = streamId;
        this.connection = connection;
        this.hasVideo = hasVideo;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasVideo() {
        return hasVideo;
    }
}
