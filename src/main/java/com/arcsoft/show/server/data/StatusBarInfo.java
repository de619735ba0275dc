package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * A banner ad: picture url, page linkurl, dates as yyyy-MM-dd, and sub links under it.
 */
public class StatusBarInfo {

    private String id;
    private String title;
    private String startdate;
    private String expiredate;
    private String url;
    private String linkurl;
    private java.util.List<StatusBarInfo> sub;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getExpiredate() {
        return expiredate;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public java.util.List<StatusBarInfo> getSub() {
        return sub;
    }

    /**
     * The title and the two URLs are decoded in place, then each sub link.
     */
    public void URLDecode() {
        title = RPCClient.URLDecode(title);
        url = RPCClient.URLDecode(url);
        linkurl = RPCClient.URLDecode(linkurl);
        if (sub != null) {
            for (int i = 0; i < sub.size(); i++) {
                StatusBarInfo item = sub.get(i);
                if (item != null) {
                    item.URLDecode();
                }
            }
        }
    }
}
