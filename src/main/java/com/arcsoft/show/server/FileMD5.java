package com.arcsoft.show.server;

import com.arcsoft.show.utils.MD5Utils;

/**
 * MD5 of the bytes as 32 lower-case hex digits; it signs each request.
 */
public class FileMD5 {

    public static String getMD5(byte[] source) {
        return MD5Utils.getMD5(source);
    }
}
