package com.arcsoft.show.server;

import com.google.gson.Gson;

/**
 * The Gson that writes requests and reads replies: field names are the JSON keys, null fields are
 * left out, and HTML escaping stays on, which keeps the JSON legal inside the SOAP XML.
 */
public class GsonUtil {

    public static Gson createGson() {
        return new Gson();
    }
}
