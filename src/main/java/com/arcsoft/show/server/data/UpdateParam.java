package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the latest version of the app.
 */
public class UpdateParam extends CommonParam {

    private String version;
    private String gmid;
    private String lan;
    private String appkey;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setGmid(String gmid) {
        this.gmid = gmid;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        version = RPCClient.URLEncode(version);
        gmid = RPCClient.URLEncode(gmid);
        lan = RPCClient.URLEncode(lan);
    }
}
