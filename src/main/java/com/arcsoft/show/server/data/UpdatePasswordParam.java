package com.arcsoft.show.server.data;

/**
 * Request of the UpdatePassword call; it is sent without appkey.
 */
public class UpdatePasswordParam extends CommonParam {
}
