package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * A recommended app; md5 tells a new recommendation from one already shown.
 */
public class PushProductInfo {

    private String md5;
    private String title;
    private String appdesc;
    private String appdownloadurl;

    public String getMd5() {
        return md5;
    }

    public String getTitle() {
        return title;
    }

    public String getAppdesc() {
        return appdesc;
    }

    public String getAppdownloadurl() {
        return appdownloadurl;
    }

    /**
     * The text and the URL are decoded in place.
     */
    public void URLDecode() {
        title = RPCClient.URLDecode(title);
        appdesc = RPCClient.URLDecode(appdesc);
        appdownloadurl = RPCClient.URLDecode(appdownloadurl);
    }
}
