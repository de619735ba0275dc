/*
 * Holds a response keyed by app_res_code, with three StatusBarInfo lists named high, low and mid.
 * URLDecode walks all three lists, getResCode parses app_res_code instead of a code field, and
 * toString prints the code followed by each list.
 */
package com.arcsoft.show.server.data;

import java.util.List;

public class ProductAd2Res extends CommonRes {

    private String app_res_code;
    private List<StatusBarInfo> ad_push_high;
    private List<StatusBarInfo> ad_push_low;
    private List<StatusBarInfo> ad_push_mid;

    /**
     * The getter and setter override the parent's, so reads and writes through them use this
     * field.
     */
    @Override
    public String getApp_res_code() {
        return app_res_code;
    }

    @Override
    public void setApp_res_code(String app_res_code) {
        this.app_res_code = app_res_code;
    }

    public List<StatusBarInfo> getAd_push_high() {
        return ad_push_high;
    }

    public void setAd_push_high(List<StatusBarInfo> ad_push_high) {
        this.ad_push_high = ad_push_high;
    }

    public List<StatusBarInfo> getAd_push_low() {
        return ad_push_low;
    }

    public void setAd_push_low(List<StatusBarInfo> ad_push_low) {
        this.ad_push_low = ad_push_low;
    }

    public List<StatusBarInfo> getAd_push_mid() {
        return ad_push_mid;
    }

    public void setAd_push_mid(List<StatusBarInfo> ad_push_mid) {
        this.ad_push_mid = ad_push_mid;
    }

    @Override
    public void URLDecode() {
        // Each list is handled on its own: a null list is skipped, and so is each null entry
        // inside a list, so one missing list does not stop the others from being decoded.
        if (ad_push_high != null) {
            for (int i = 0; i < ad_push_high.size(); i++) {
                StatusBarInfo statusBarItem = ad_push_high.get(i);
                if (statusBarItem != null) {
                    statusBarItem.URLDecode();
                }
            }
        }

        if (ad_push_low != null) {
            for (int i = 0; i < ad_push_low.size(); i++) {
                StatusBarInfo statusBarItem = ad_push_low.get(i);
                if (statusBarItem != null) {
                    statusBarItem.URLDecode();
                }
            }
        }

        if (ad_push_mid != null) {
            for (int i = 0; i < ad_push_mid.size(); i++) {
                StatusBarInfo statusBarItem = ad_push_mid.get(i);
                if (statusBarItem != null) {
                    statusBarItem.URLDecode();
                }
            }
        }
    }

    @Override
    public int getResCode() {
        int resCode = 0;
        // For example, "1" gives 1, while a null or non-numeric app_res_code gives 0 after the
        // exception is printed.
        if (app_res_code != null) {
            try {
                resCode = Integer.parseInt(app_res_code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCode;
    }

    @Override
    public String toString() {
        // Each list is appended through its own toString, so entries print however StatusBarInfo
        // formats itself.
        StringBuilder sb = new StringBuilder();
        sb.append("ProductAd2Res [app_res_code=");
        sb.append(app_res_code);
        sb.append(", ad_push_high=");
        sb.append(ad_push_high);
        sb.append(", ad_push_low=");
        sb.append(ad_push_low);
        sb.append(", ad_push_mid=");
        sb.append(ad_push_mid);
        sb.append("]");
        return sb.toString();
    }
    
}
