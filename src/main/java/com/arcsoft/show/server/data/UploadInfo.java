package com.arcsoft.show.server.data;

/**
 * Holds three public string fields that reset sets back to null together.
 */
public class UploadInfo {
    public String mUploadQQ;
    public String mUploadWeibo;
    public String mUploadMobile;

    
    public void reset() {
        mUploadQQ = null;
        mUploadWeibo = null;
        mUploadMobile = null;
    }
}
