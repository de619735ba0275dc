package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * One draw of the signed-in user in the lottery of a weekly champion.
 */
public class LotteryDrawParam extends CommonParam {

    private String access_token;
    private String userid;
    private String id;
    private String appkey;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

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
        access_token = RPCClient.URLEncode(access_token);
        userid = RPCClient.URLEncode(userid);
        id = RPCClient.URLEncode(id);
    }
}
