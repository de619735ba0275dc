package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the home screen's rotating ads.
 */
public class DynamicAdParam extends CommonParam {

    private String gmid;
    private String appkey;

    public void setGmid(String gmid) {
        this.gmid = gmid;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        gmid = RPCClient.URLEncode(gmid);
    }
}
