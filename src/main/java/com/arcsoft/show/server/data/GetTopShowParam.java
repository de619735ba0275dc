package com.arcsoft.show.server.data;

/**
 * Holds two string request parameters, all and appkey, with getters and setters; URLEncode leaves
 * both values unchanged.
 */
public class GetTopShowParam extends CommonParam {

    private String all;
    private String appkey;
    
    
    public String getAll() {
        return all;
    }

    public void setAll(String all) {
        this.all = all;
    }
    
    
    
    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void URLEncode() {
        // Nothing to need URLEncode
    }
}
