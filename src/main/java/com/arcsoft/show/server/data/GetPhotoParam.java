package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * One page of the weekly photo stream; key, when set, searches it.
 */
public class GetPhotoParam extends CommonParam {

    private String key;
    private int userid;
    private int pageindex;
    private int pagesize;
    private String version;
    private String appkey;

    public void setKey(String key) {
        this.key = key;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setPageindex(int pageindex) {
        this.pageindex = pageindex;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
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
        key = RPCClient.URLEncode(key);
        version = RPCClient.URLEncode(version);
    }
}
