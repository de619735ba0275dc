package com.arcsoft.show.server.data;

import java.io.Serializable;

/**
 * Base of every reply. RPCClient decodes each reply with URLDecode and delivers getResCode. It
 * holds no JSON field, because each subclass keeps its own code (code or app_res_code) and Gson
 * refuses a field declared twice. Serializable, as some replies travel in Intents.
 */
public class CommonRes implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing to decode here.
     */
    public void URLDecode() {
    }

    /**
     * Without a code of its own a reply counts as 0.
     */
    public int getResCode() {
        return 0;
    }

    public String getApp_res_code() {
        return null;
    }

    public void setApp_res_code(String app_res_code) {
    }
}
