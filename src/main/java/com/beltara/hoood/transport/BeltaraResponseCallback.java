package com.beltara.hoood.transport;

/**
 * Outcome of one Beltara HTTP request: the status and body, or the exception that stopped it.
 */
public interface BeltaraResponseCallback {

    void onFailure(Exception error);

    void onResponse(int statusCode, String response);
}
