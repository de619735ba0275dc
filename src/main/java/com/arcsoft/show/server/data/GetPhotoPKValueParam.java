package com.arcsoft.show.server.data;

/**
 * Request for the PK state of one photo.
 */
public class GetPhotoPKValueParam extends CommonParam {

    private int id;
    private String appkey;

    public void setId(int id) {
        this.id = id;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
