package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Claims a won prize with the contact details to send it to.
 */
public class UpdateLotteryDrawParam extends CommonParam {

    private String access_token;
    private String id;
    private String userid;
    private String qq;
    private String mobile;
    private String appkey;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        access_token = RPCClient.URLEncode(access_token);
        id = RPCClient.URLEncode(id);
        userid = RPCClient.URLEncode(userid);
        qq = RPCClient.URLEncode(qq);
        mobile = RPCClient.URLEncode(mobile);
    }
}
