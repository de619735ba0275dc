package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Sign-in with a Sina Weibo account: the Weibo uid and its token.
 */
public class SinaLoginParam extends CommonParam {

    private String uid;
    private String sns_access_token;
    private String appkey;

    public void setUid(String uid) {
        this.uid = uid;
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
        uid = RPCClient.URLEncode(uid);
        sns_access_token = RPCClient.URLEncode(sns_access_token);
    }
}
