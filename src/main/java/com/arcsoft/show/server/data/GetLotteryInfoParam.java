package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request for the open lottery and the user's draw state ("0" when signed out).
 */
public class GetLotteryInfoParam extends CommonParam {

    private String userid;
    private String appkey;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        userid = RPCClient.URLEncode(userid);
    }
}
