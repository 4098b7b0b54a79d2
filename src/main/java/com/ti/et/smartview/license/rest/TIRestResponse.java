/*
 * Holds the body and HTTP status code of one REST reply, both fixed at construction; the body is
 * kept as given, null included.
 */
package com.ti.et.smartview.license.rest;

/**
 * A REST reply: its body and HTTP status.
 */
public class TIRestResponse {

    private final String responseBody;
    private final int statusCode;

    public TIRestResponse(String responseBody, int statusCode) {
        this.responseBody = responseBody;
        this.statusCode = statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
