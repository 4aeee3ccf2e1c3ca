// Stand-in for the network library's HTTP response (com.cyratra.lightnetwork), written from its callers.
package com.cyratra.lightnetwork.protocols.http;

/** A finished HTTP exchange with a 2xx status: the status code and the body text. */
public class HttpResponse {
    public int mCode;
    public String mMessage;

    public HttpResponse(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + mCode + ", message=" + mMessage + "}";
    }
}
