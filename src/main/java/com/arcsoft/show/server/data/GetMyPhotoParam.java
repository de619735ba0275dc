package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the signed-in user's own photos, black-list state and remaining uploads.
 */
public class GetMyPhotoParam extends CommonParam {

    private int userid;
    private String access_token;
    private String version;
    private String appkey;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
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
        access_token = RPCClient.URLEncode(access_token);
        version = RPCClient.URLEncode(version);
    }
}
