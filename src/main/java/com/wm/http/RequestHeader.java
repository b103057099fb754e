/*
 * Holds one request header as a key and value pair; getHeaders builds the list that service calls
 * send, holding just an Accept header for JSON, and does not read its context argument.
 */
package com.wm.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One request header. getHeaders gives the ones every service call sends.
 */
public class RequestHeader {

    private String key;
    private String value;

    public RequestHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call returns a new list, so a caller can add to it without affecting other calls.
     */
    public static List<RequestHeader> getHeaders(Context context) {
        List<RequestHeader> headers = new ArrayList<RequestHeader>();
        headers.add(new RequestHeader("Accept", "application/json"));
        return headers;
    }
}
