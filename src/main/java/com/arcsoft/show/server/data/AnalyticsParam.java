package com.arcsoft.show.server.data;

import java.util.List;

/**
 * Request of the ArcsoftTrack call: the closed usage sessions (open and close times in ms) with
 * the screen they ran on.
 */
public class AnalyticsParam extends CommonParam {

    private List<Session> sessions;
    private String resolution;
    private int dpi;
    private String appkey;

    public static class Session {
        public long open;
        public long close;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
