package com.arcsoft.show.server.data;

/**
 * Request of the Login call.
 */
public class LoginParam extends CommonParam {

    private String appkey;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
