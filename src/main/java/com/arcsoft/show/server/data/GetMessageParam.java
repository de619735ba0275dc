package com.arcsoft.show.server.data;

/**
 * Request for the message list.
 */
public class GetMessageParam extends CommonParam {

    private String appkey;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
