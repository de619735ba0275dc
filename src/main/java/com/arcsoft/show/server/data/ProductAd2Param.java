package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the pop-up banner ad.
 */
public class ProductAd2Param extends CommonParam {

    private String gmid;
    private String version;
    private String appkey;

    public void setGmid(String gmid) {
        this.gmid = gmid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        gmid = RPCClient.URLEncode(gmid);
        version = RPCClient.URLEncode(version);
    }
}
