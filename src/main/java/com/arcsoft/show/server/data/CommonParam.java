package com.arcsoft.show.server.data;

/**
 * Base of every request. It holds no field: the JSON keys are the fields of each subclass, and a
 * field here under the same name as one there would make Gson refuse both.
 */
public class CommonParam {
}
