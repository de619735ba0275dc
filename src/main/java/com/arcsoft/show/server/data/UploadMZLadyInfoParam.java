package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Enters a photo (sent beside it as JPEG bytes) in the weekly show, with the face found on it and
 * the contact details of the user.
 */
public class UploadMZLadyInfoParam extends CommonParam {

    private PointInfo point;
    private String access_token;
    private int userid;
    private String mobile;
    private String qq;
    private String weibo;
    private String version;
    private String appkey;

    /**
     * scanface is "1" when a face was found; point holds the x, y pairs of its outline.
     */
    public static class PointInfo {

        private String scanface;
        private int[] point;

        public void setScanface(String scanface) {
            this.scanface = scanface;
        }

        public void setPoint(int[] point) {
            this.point = point;
        }
    }

    public void setPoint(PointInfo point) {
        this.point = point;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setWeibo(String weibo) {
        this.weibo = weibo;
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
        access_token = RPCClient.URLEncode(access_token);
        mobile = RPCClient.URLEncode(mobile);
        qq = RPCClient.URLEncode(qq);
        weibo = RPCClient.URLEncode(weibo);
        version = RPCClient.URLEncode(version);
    }
}
