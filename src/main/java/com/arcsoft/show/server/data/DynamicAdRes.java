/*
 * Holds a response made of a string result code plus three lists of ad entries named high, mid and
 * low. getResCode turns the code into an int, and each entry exposes its sort number and weight as
 * ints and compares field by field.
 */
package com.arcsoft.show.server.data;

import java.io.Serializable;

public class DynamicAdRes extends CommonRes {

    /**
     * Unlike some sibling responses, code has no default, so a response that never sets it yields
     * 0 from getResCode.
     */
    private String code;
    private java.util.List<AdPush> ad_push_high;
    private java.util.List<AdPush> ad_push_mid;
    private java.util.List<AdPush> ad_push_low;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public java.util.List<AdPush> getAdPushHigh() {
        return ad_push_high;
    }

    public void setAdPushHigh(java.util.List<AdPush> ad_push_high) {
        this.ad_push_high = ad_push_high;
    }

    public java.util.List<AdPush> getAdPushMid() {
        return ad_push_mid;
    }

    public void setAdPushMid(java.util.List<AdPush> ad_push_mid) {
        this.ad_push_mid = ad_push_mid;
    }

    public java.util.List<AdPush> getAdPushLow() {
        return ad_push_low;
    }

    public void setAdPushLow(java.util.List<AdPush> ad_push_low) {
        this.ad_push_low = ad_push_low;
    }

    /**
     * Ad entry whose fields are all kept as strings; the numeric ones are parsed only when asked
     * for.
     */
    public static class AdPush implements Serializable {

        private static final long serialVersionUID = 1L;

        public String title;
        public String url;
        public String wapurl;
        public String appinstallinfo;
        public String sortnum;
        public String weight;
        
        /**
         * Integer.parseInt throws NumberFormatException when sortnum is null or not a plain
         * integer, for example "1.5", and that exception reaches the caller.
         */
        public int getSortNumAsInt() {
            return Integer.parseInt(sortnum);
        }
        public int getWeightAsInt() {
            return Integer.parseInt(weight);
        }
        
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            // Two entries are equal only when all six string fields match exactly.
            if (o != null && o instanceof AdPush) {
                AdPush aPush = (AdPush) o;
                if (this.title.equals(aPush.title) && 
                        this.url.equals(aPush.url) && 
                        this.wapurl.equals(aPush.wapurl) && 
                        this.appinstallinfo.equals(aPush.appinstallinfo) && 
                        this.sortnum.equals(aPush.sortnum) && 
                        this.weight.equals(aPush.weight)) {
                    result = true;
                }
            }
            return result;
        }

    }

    @Override
    public int getResCode() {
        int resCode = 0;
        // Returns 0 when code is null or not numeric: "200" gives 200 (REQUEST_SUCCESS), while
        // "abc" prints the parse exception and leaves 0.
        if (this.code != null) {
            try {
                resCode = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCode;
    }
}
