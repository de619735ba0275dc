package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the message list; userid and access_token are sent when the user is logged in.
 */
public class GetMessageParam extends CommonParam {

    private int userid;
    private String access_token;
    private String appkey;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The token is URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        access_token = RPCClient.URLEncode(access_token);
    }
}
