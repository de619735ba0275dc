/*
 * Holds one weekly champion's id and display text. URLDecode rewrites every String field in place
 * and leaves only the numeric id untouched, so the getters return decoded values only after it has
 * run.
 */
package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * A weekly champion; the newest comes first in the list.
 */
public class TopShowInfo {

    /**
     * An int, so it is never decoded, and it stays 0 when the reply does not set it.
     */
    private int id;
    private String name;
    private String desc;
    private String weibo;
    private String astro;
    private String location;
    private String title;
    private String picdetail;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getWeibo() {
        return weibo;
    }

    public String getAstro() {
        return astro;
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getPicdetail() {
        return picdetail;
    }

    /**
     * The text fields and the picture URL are decoded in place.
     */
    public void URLDecode() {
        // Each field is replaced with the result of RPCClient.URLDecode; no call reads another
        // field, so the order of the seven calls does not matter.
        name = RPCClient.URLDecode(name);
        desc = RPCClient.URLDecode(desc);
        weibo = RPCClient.URLDecode(weibo);
        astro = RPCClient.URLDecode(astro);
        location = RPCClient.URLDecode(location);
        title = RPCClient.URLDecode(title);
        picdetail = RPCClient.URLDecode(picdetail);
    }
}
