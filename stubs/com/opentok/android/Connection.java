// Stand-in for the OpenTok SDK's Connection (see Session.java for why): an id and the data string the
// connecting party's token carried; public so a run can play the desk adjuster.
package com.opentok.android;

/**
 * Has no creation time, unlike OpenTok's Connection.
 */
public class Connection {
    private final String connectionId;
    private final String data;

    public Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
