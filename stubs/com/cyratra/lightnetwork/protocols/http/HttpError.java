// Stand-in for the network library's HTTP error (com.cyratra.lightnetwork), written from its callers.
package com.cyratra.lightnetwork.protocols.http;

/** A failed HTTP exchange: a non-2xx status (with its body) or an I/O failure (code -1). */
public class HttpError {
    public int mCode = -1;
    public String mMessage;

    public HttpError(String message) {
        mMessage = message;
    }

    public HttpError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "HttpError{code=" + mCode + ", message=" + mMessage + "}";
    }
}
