package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Request of the FeedBack call: the user's text and the e-mail address to answer to.
 */
public class FeedBackParam extends CommonParam {

    private String content;
    private String email;
    private String appkey;

    public void setContent(String content) {
        this.content = content;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        content = RPCClient.URLEncode(content);
        email = RPCClient.URLEncode(email);
    }
}
