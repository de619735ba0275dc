package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Registers (flag 1, sign-in) or removes (flag 0, sign-out) the device for push messages.
 */
public class UpdateDeviceTokenParam extends CommonParam {

    private String version;
    private String access_token;
    private int userid;
    private int flag;
    private String devicetoken;
    private String appkey;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setFlag(int flag) {
        this.flag = flag;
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
        version = RPCClient.URLEncode(version);
        access_token = RPCClient.URLEncode(access_token);
        devicetoken = RPCClient.URLEncode(devicetoken);
    }
}
