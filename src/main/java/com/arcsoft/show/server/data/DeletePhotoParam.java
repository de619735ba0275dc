package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The owner's request to delete one of its photos.
 */
public class DeletePhotoParam extends CommonParam {

    private int id;
    private String access_token;
    private int userid;
    private String appkey;

    public void setId(int id) {
        this.id = id;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        access_token = RPCClient.URLEncode(access_token);
    }
}
