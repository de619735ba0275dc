/*
 * Carries the details of a single photo: owner id, photo id, nickname, vote count, thumbnail and
 * detail URLs, status, and whether the current user has voted. URLDecode rewrites three of the
 * text fields in place, and getResCode parses the string code.
 */
package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

public class GetPhotoByIDRes extends CommonRes {

    /**
     * Defaults to "200", so if the response never sets code, getResCode reports 200, equal to
     * ErrorCode.REQUEST_SUCCESS.
     */
    private String code = "200";
    /**
     * 照片的用户id
     */
    private int userid;

    /**
     * 照片的id
     */
    private int id;
    /**
     * 用户昵称
     */
    private String nickname;
    /**
     * 照片投票数
     */
    private int votenum;
    /**
     * 缩略图url
     */
    private String picthumb;
    /**
     * 详细图url
     */
    private String picdetail;
    /**
     * 状态
     */
    private String status;
    /**
     * 是否已经给该照片投票
     */
    private String isvote;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getVotenum() {
        return votenum;
    }

    public void setVotenum(int votenum) {
        this.votenum = votenum;
    }

    public String getPicthumb() {
        return picthumb;
    }

    public void setPicthumb(String picthumb) {
        this.picthumb = picthumb;
    }

    public String getPicdetail() {
        return picdetail;
    }

    public void setPicdetail(String picdetail) {
        this.picdetail = picdetail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsvote() {
        return isvote;
    }

    public void setIsvote(String isvote) {
        this.isvote = isvote;
    }

    @Override
    public void URLDecode() {
        // Replaces nickname, picthumb and picdetail with the result of RPCClient.URLDecode; this
        // changes the object itself, so a second call processes the values again.
        nickname = RPCClient.URLDecode(nickname);
        picthumb = RPCClient.URLDecode(picthumb);
        picdetail = RPCClient.URLDecode(picdetail);
    }

    @Override
    public int getResCode() {
        // Gives 0 if code was set to null or to non-numeric text, after printing the parse
        // exception.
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
