package com.arcsoft.show.server.data;

/**
 * Request for the profile of the signed-in user. It is sent without appkey and is not URL-encoded.
 */
public class GetUserInfoByIdParam extends CommonParam {

    private String access_token;
    private int userid;

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }
}
