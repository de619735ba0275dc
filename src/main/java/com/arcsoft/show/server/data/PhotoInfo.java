package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * Describes one photo entry: id, nickname, vote count, image URLs, owner id, status and vote flag.
 * URLDecode rewrites three of the strings in place, clone builds a separate PhotoInfo holding the
 * same field values, and toString prints a one-line summary.
 */
public class PhotoInfo {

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
    private String votenum;
    /**
     * 缩略图url
     */
    private String picthumb;
    /**
     * 详细图url
     */
    private String picdetail;
    
    /**
     * Unlike GetPhotoByIDRes, the owner id and the vote count are strings here, so code that
     * copies between the two types has to convert them.
     */
    private String userid;
    
    private String status;
    
    /**
     * Whether the current user has already voted on this photo, kept as a string rather than a
     * boolean.
     */
    private String isvote;
    

    public String getIsvote() {
        return isvote;
    }

    public void setIsvote(String isvote) {
        this.isvote = isvote;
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

    public String getVotenum() {
        return votenum;
    }

    public void setVotenum(String votenum) {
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
    
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void URLDecode() {
        // Replaces votenum, picthumb and picdetail with RPCClient.URLDecode results; nickname,
        // userid, status and isvote are left as they are.
        votenum = RPCClient.URLDecode(votenum);
        picthumb = RPCClient.URLDecode(picthumb);
        picdetail = RPCClient.URLDecode(picdetail);
    }
    
    @Override
    public PhotoInfo clone() {
        // Copies all eight fields through the setters into a new object without calling
        // super.clone; the strings are shared, and String is immutable.
        PhotoInfo clonePhotoInfo = new PhotoInfo();
        clonePhotoInfo.setId(this.id);
        clonePhotoInfo.setNickname(this.nickname);
        clonePhotoInfo.setVotenum(this.votenum);
        clonePhotoInfo.setPicthumb(this.picthumb);
        clonePhotoInfo.setPicdetail(this.picdetail);
        clonePhotoInfo.setIsvote(this.isvote);
        clonePhotoInfo.setUserid(this.userid);
        clonePhotoInfo.setStatus(this.status);
        return clonePhotoInfo;
    }
    
    @Override
    public String toString() {
        // Prints id, nickname, votenum, picthumb, picdetail, isvote and userid in that order;
        // status is not included.
        StringBuilder sb = new StringBuilder();
        sb.append("PhotoInfo [id="); sb.append(this.id);
        sb.append(", nickname="); sb.append(this.nickname);
        sb.append(", votenum="); sb.append(this.votenum);
        sb.append(", picthumb="); sb.append(this.picthumb);
        sb.append(", picdetail="); sb.append(this.picdetail);
        sb.append(", isvote="); sb.append(this.isvote);
        sb.append(", userid="); sb.append(this.userid);
        sb.append("]");
        return sb.toString();
    }
}
