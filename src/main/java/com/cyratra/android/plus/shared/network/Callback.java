/*
 * Result contract for asynchronous requests: a parsed value plus raw text, or an error.
 */
package com.cyratra.android.plus.shared.network;

public interface Callback<T> {
    void onResponse(T response, String rawResponse);

    void onFailure(Throwable err);
}
