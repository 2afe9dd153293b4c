package com.ellavio.sdk.api;

import com.google.gson.JsonElement;

/**
 * Outcome of an ApiClient call. Callers override the cases they handle; the others do nothing.
 * An error nobody handles as onError reaches onFailure, so a caller that only knows onFailure
 * still hears it. onComplete runs last, after whichever case ran.
 *
 * @param <T> type of a successful response
 */
public abstract class ApiCallback<T> {

    public abstract void onSuccess(T response);

    /**
     * The server has nothing newer than the last update the request named (HTTP 304).
     */
    public void onNotModified() {
    }

    /**
     * HTTP 404; errors is the reply's "errors" element, null when it had none.
     */
    public void onNotFound(JsonElement errors) {
    }

    /**
     * HTTP 2xx with a body that is not the expected response.
     */
    public void onInvalidResponse(JsonElement responseBody) {
    }

    /**
     * recoverable is true when the server answered with an error status, false when no answer
     * came (network failure or timeout).
     */
    public void onError(boolean recoverable, Throwable error) {
        onFailure(error instanceof java.net.SocketTimeoutException, error);
    }

    public void onFailure(boolean timeout, Throwable error) {
    }

    public void onComplete() {
    }
}
