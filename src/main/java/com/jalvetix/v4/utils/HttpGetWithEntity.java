/*
 * Request type that reports the GET method but can still carry a request body.
 */
package com.jalvetix.v4.utils;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
    public String getMethod() {
        return "GET";
    }
}
