package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Sign-in with a QQ account: the QQ openid and its token.
 */
public class QQLoginParam extends CommonParam {

    private String openid;
    private String sns_access_token;
    private String appkey;

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setSNSAccessToekn(String sns_access_token) {
        this.sns_access_token = sns_access_token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        openid = RPCClient.URLEncode(openid);
        sns_access_token = RPCClient.URLEncode(sns_access_token);
    }
}
