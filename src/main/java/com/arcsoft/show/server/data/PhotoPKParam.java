package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Plays the next PK level of one photo in one type (m, x, w or l).
 */
public class PhotoPKParam extends CommonParam {

    private int id;
    private String type;
    private String appkey;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        type = RPCClient.URLEncode(type);
    }
}
