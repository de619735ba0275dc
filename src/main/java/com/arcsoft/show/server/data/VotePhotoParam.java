package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * A vote of the signed-in user for one photo; devicetoken identifies the device.
 */
public class VotePhotoParam extends CommonParam {

    private int userid;
    private String access_token;
    private int id;
    private String devicetoken;
    private String appkey;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDevicetoken(String devicetoken) {
        this.devicetoken = devicetoken;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        access_token = RPCClient.URLEncode(access_token);
        devicetoken = RPCClient.URLEncode(devicetoken);
    }
}
