package com.ellavio.sdk.api;

import com.google.gson.JsonElement;

/**
 * Outcome of an ApiClient request that names the client (geofences, events).
 *
 * @param <T> type of a successful response
 */
public interface ApiCallback2<T> {

    void onSuccess(T response);

    /**
     * HTTP 404; errors is the reply's "errors" element, null when it had none.
     */
    void onNotFound(JsonElement errors);

    /**
     * recoverable is true when the server answered with an error status (or a body that could
     * not be read), false when no answer came (network failure or timeout).
     */
    void onError(boolean recoverable, Throwable error);

    /**
     * HTTP 401: the server does not know this client or device.
     */
    void onUnauthorized();
}
