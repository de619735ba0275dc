package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Reply to the Sina, QQ and Renren sign-ins: the account and its access token.
 */
public class SnsLoginRes extends CommonRes {

    private String code;
    private String userid;
    private String access_token;
    private String nickname;
    private String sex;
    private String profile_image_url;

    public String getUserid() {
        return userid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSex() {
        return sex;
    }

    public String getProfileImage() {
        return profile_image_url;
    }

    /**
     * The nickname and the picture URL are decoded in place.
     */
    @Override
    public void URLDecode() {
        nickname = RPCClient.URLDecode(nickname);
        profile_image_url = RPCClient.URLDecode(profile_image_url);
    }

    /**
     * A null or non-numeric code gives 0.
     */
    @Override
    public int getResCode() {
        int resCode = 0;
        if (code != null) {
            try {
                resCode = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCode;
    }

}
