package com.ellavio.sdk.api;

import com.google.gson.JsonElement;

/**
 * Outcome of an ApiClient request, with onFinish always called after the request.
 *
 * @param <T> type of a successful response
 */
public interface CompletableApiCallback<T> {

    void onSuccess(T response);

    /**
     * HTTP 404; errors is the reply's "errors" element, null when it had none.
     */
    void onNotFound(JsonElement errors);

    /**
     * Any other outcome; timeout is true when the request timed out.
     */
    void onFailure(boolean timeout, Throwable error);

    void onFinish();
}
