package com.arcsoft.show.server;

import com.arcsoft.show.server.data.DeletePhotoParam;

/**
 * An administrator's request to delete any photo: the same fields as a user's own delete.
 */
public class AdminDeletePhotoParam extends DeletePhotoParam {
}
