package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for one photo by its id.
 */
public class GetPhotoByIDParam extends CommonParam {

    private String userid;
    private String id;
    private String appkey;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        userid = RPCClient.URLEncode(userid);
        id = RPCClient.URLEncode(id);
    }
}
