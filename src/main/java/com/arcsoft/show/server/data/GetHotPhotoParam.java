package com.arcsoft.show.server.data;

/**
 * One page of the photos with the most votes.
 */
public class GetHotPhotoParam extends CommonParam {

    private int userid;
    private int pageindex;
    private int pagesize;
    private String appkey;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setPageindex(int pageindex) {
        this.pageindex = pageindex;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
