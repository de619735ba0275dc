package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The latest version of the app; isnew is "yes" when it is newer than the one asking. Each lists
 * entry holds features separated by ';'.
 */
public class UpdateRes extends CommonRes {

    private String code;
    private String version;
    private String size;
    private String installsize;
    private String updateurl;
    private String detailurl;
    private String releasedate;
    private String md5;
    private String isnew;
    private FunListItem[] lists;

    public String getVersion() {
        return version;
    }

    public String getSize() {
        return size;
    }

    public String getInstallsize() {
        return installsize;
    }

    public String getUpdateurl() {
        return updateurl;
    }

    public String getDetailurl() {
        return detailurl;
    }

    public String getReleasedate() {
        return releasedate;
    }

    public String getMd5() {
        return md5;
    }

    public String getIsnew() {
        return isnew;
    }

    public FunListItem[] getLists() {
        return lists;
    }

    public static class FunListItem {

        private String fun;

        public String getFun() {
            return fun;
        }
    }

    /**
     * The two URLs and the feature texts are decoded in place.
     */
    @Override
    public void URLDecode() {
        updateurl = RPCClient.URLDecode(updateurl);
        detailurl = RPCClient.URLDecode(detailurl);
        if (lists != null) {
            for (FunListItem item : lists) {
                if (item != null) {
                    item.fun = RPCClient.URLDecode(item.fun);
                }
            }
        }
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
