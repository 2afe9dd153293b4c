/*
 * Sends each request synchronously with OkHttp and hands the reply to exactly one outcome method
 * of the callback. call() turns a method, body and path into a Reply that holds either the status
 * and parsed body or the IOException. dispatch() and fetchNotification() then check the failure
 * first, then specific status codes, then success, where a Parser turns the body into the
 * response. The three callback styles single out different codes: ApiCallback gets 304,
 * ApiCallback2 gets 401, and CompletableApiCallback folds everything but 404 into onFailure. All
 * calls share one Gson and one base OkHttp client.
 */
package com.ellavio.sdk.services;

import com.ellavio.sdk.api.ApiCallback;
import com.ellavio.sdk.api.ApiCallback2;
import com.ellavio.sdk.api.CompletableApiCallback;
import com.ellavio.sdk.models.config.ConfigRequest;
import com.ellavio.sdk.models.config.ConfigResponse;
import com.ellavio.sdk.models.event.EventLogRequest;
import com.ellavio.sdk.models.event.EventRequest;
import com.ellavio.sdk.models.geofence.GeofenceRequest;
import com.ellavio.sdk.models.geofence.GeofenceResponse;
import com.ellavio.sdk.models.notification.NotificationRequest;
import com.ellavio.sdk.models.notification.NotificationResponse;
import com.ellavio.sdk.storage.SdkDataStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON over HTTP to the SDK's server at SdkDataStore's base URL. Bodies are the request and
 * response models as Gson writes and reads them; an error reply's body is {"errors": {...}}.
 * Calls block until the reply is read (the job services call them on their worker thread) and
 * the callback runs on the calling thread.
 *
 * <pre>
 * POST   config                        ConfigRequest -> ConfigResponse, 304 when not modified
 * POST   events                        EventRequest -> {"eventReference": "..."}
 * POST   events/log                    EventLogRequest -> {"eventReference": "..."}
 * POST   geofences                     GeofenceRequest -> GeofenceResponse
 * POST   notifications                 NotificationRequest -> NotificationResponse
 * GET    sessions/{sessionId}/segments -> {"segments": {...}}
 * PUT    sessions/{sessionId}/segments {"segments": {...}} (added to the session's segments)
 * DELETE sessions/{sessionId}/segments
 * </pre>
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final Gson gson = new Gson();

    /**
     * Base client shared by every call. call() derives a copy per request with the current
     * timeouts, and OkHttp copies made with newBuilder keep sharing this client's connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * For calls whose reply carries nothing to read (onSuccess gets null).
     */
    private static final Parser<Void> IGNORE_BODY = new Parser<Void>() {
        @Override
        public Void parse(JsonElement body) {
            // Returning null is how this parser signals success. dispatch compares the parser with
            // IGNORE_BODY by identity, so this null is not taken as an invalid body.
            return null;
        }
    };

    /**
     * Turns a 2xx body into the response type, or null when the body is not one.
     */
    private interface Parser<T> {
        /**
         * Receives JsonNull for an empty body and a string primitive for text that is not JSON, so
         * implementations cannot assume an object.
         */
        T parse(JsonElement body);
    }

    /**
     * An HTTP reply, or the failure that left the request without one.
     */
    private static final class Reply {
        /**
         * Zero when the request failed before a status arrived. It can be set together with
         * failure when reading the body failed.
         */
        int code;
        /**
         * Starts as JsonNull rather than null, so errors() and the parsers can call isJsonObject()
         * without a null check.
         */
        JsonElement body = JsonNull.INSTANCE;
        IOException failure;

        /**
         * A reply with a failure never counts as successful, even when a 2xx code was read before
         * the body failed.
         */
        boolean isSuccessful() {
            return failure == null && code >= 200 && code < 300;
        }

        JsonElement errors() {
            // Null both when an object body has no errors key and when the body is not an object,
            // e.g. a plain-text 404 page.
            return body.isJsonObject() ? body.getAsJsonObject().get("errors") : null;
        }

        IOException error() {
            // A bad status becomes an IOException whose message carries the code and the body,
            // e.g. "HTTP 500: {...}". A transport failure is passed on unchanged.
            return failure != null ? failure : new IOException("HTTP " + code + ": " + body);
        }
    }

    public static void send(ConfigRequest request, ApiCallback<ConfigResponse> callback) {
        // A 304 goes to onNotModified. A 2xx body that is not a readable ConfigResponse object
        // goes to onInvalidResponse.
        dispatch(call("POST", request, "config"), classParser(ConfigResponse.class), callback);
    }

    public static void addSegments(String sessionId, Map<String, String> segments, ApiCallback<Void> callback) {
        // The map is wrapped as {"segments": {...}}. Any 2xx reply counts as success, and its body
        // is ignored.
        JsonObject body = new JsonObject();
        body.add("segments", gson.toJsonTree(segments));
        dispatch(call("PUT", body, "sessions", sessionId, "segments"), IGNORE_BODY, callback);
    }

    public static void clearSegments(String sessionId, ApiCallback<Void> callback) {
        // Sent with no request body. As with addSegments, onSuccess gets null.
        dispatch(call("DELETE", null, "sessions", sessionId, "segments"), IGNORE_BODY, callback);
    }

    public static void getSegments(String sessionId, ApiCallback<Map<String, String>> callback) {
        dispatch(call("GET", null, "sessions", sessionId, "segments"), new Parser<Map<String, String>>() {
            @Override
            public Map<String, String> parse(JsonElement body) {
                // A 2xx reply without a segments key, or whose segments value is not a string map,
                // goes to onInvalidResponse rather than to onSuccess with an empty map.
                if (!body.isJsonObject() || !body.getAsJsonObject().has("segments")) {
                    return null;
                }
                try {
                    return gson.fromJson(body.getAsJsonObject().get("segments"), new TypeToken<Map<String, String>>() {}.getType());
                } catch (JsonParseException e) {
                    return null;
                }
            }
        }, callback);
    }

    public static void sendRequest(GeofenceRequest request, ApiCallback2<GeofenceResponse> callback) {
        // A 401 reaches onUnauthorized. A 2xx body that is not an object reaches onError with
        // recoverable true.
        dispatch(call("POST", request, "geofences"), classParser(GeofenceResponse.class), callback);
    }

    public static void sendRequest(EventRequest request, ApiCallback2<String> callback) {
        // onSuccess gets only the eventReference string. A 2xx reply without one becomes
        // onError(true).
        dispatch(call("POST", request, "events"), eventReference(), callback);
    }

    public static void sendRequest(EventLogRequest request, ApiCallback2<String> callback) {
        dispatch(call("POST", request, "events", "log"), eventReference(), callback);
    }

    public static void fetchNotification(NotificationRequest request, CompletableApiCallback<NotificationResponse> callback) {
        // Handles the reply here instead of in dispatch(). A 401, an unreadable 2xx and a
        // transport failure all end in onFailure, and only 404 is singled out.
        Reply reply = call("POST", request, "notifications");
        try {
            // The body is parsed only on 2xx, so any other status leaves response null and the
            // branches below decide.
            NotificationResponse response = reply.isSuccessful() ? fromJson(reply.body, NotificationResponse.class) : null;
            if (response != null) {
                callback.onSuccess(response);
            } else if (reply.failure == null && reply.code == 404) {
                callback.onNotFound(reply.errors());
            } else {
                // timeout is true only for a SocketTimeoutException. An unreadable 2xx gets its
                // own message, and other replies get the status or transport error.
                callback.onFailure(reply.failure instanceof SocketTimeoutException, reply.isSuccessful()
                        ? new IOException("Unexpected notification response: " + reply.body) : reply.error());
            }
        } finally {
            // Runs after every outcome, also when the chosen callback method throws.
            callback.onFinish();
        }
    }

    private static <T> void dispatch(Reply reply, Parser<T> parser, ApiCallback<T> callback) {
        // Order matters. The failure comes first, so a status read before a body failure is
        // ignored. 304 and 404 come before the success check because neither is 2xx. For example,
        // a 401 or a 500 reaches onError(true, "HTTP ...").
        try {
            if (reply.failure != null) {
                callback.onError(false, reply.failure);
            } else if (reply.code == 304) {
                callback.onNotModified();
            } else if (reply.code == 404) {
                callback.onNotFound(reply.errors());
            } else if (!reply.isSuccessful()) {
                callback.onError(true, reply.error());
            } else {
                T response = parser.parse(reply.body);
                // IGNORE_BODY always returns null, so identity with it is what lets a Void call
                // succeed. Null from any other parser means the body was not the expected shape.
                if (response == null && parser != IGNORE_BODY) {
                    callback.onInvalidResponse(reply.body);
                } else {
                    callback.onSuccess(response);
                }
            }
        } finally {
            // onComplete runs after the chosen case, including when that case throws.
            callback.onComplete();
        }
    }

    private static <T> void dispatch(Reply reply, Parser<T> parser, ApiCallback2<T> callback) {
        // Unlike the ApiCallback version, this has no 304 case and no completion call. A 304 is
        // not 2xx and so reaches onError(true).
        if (reply.failure != null) {
            callback.onError(false, reply.failure);
        } else if (reply.code == 401) {
            callback.onUnauthorized();
        } else if (reply.code == 404) {
            callback.onNotFound(reply.errors());
        } else if (!reply.isSuccessful()) {
            callback.onError(true, reply.error());
        } else {
            T response = parser.parse(reply.body);
            if (response == null) {
                callback.onError(true, new IOException("Unexpected response: " + reply.body));
            } else {
                callback.onSuccess(response);
            }
        }
    }

    private static Reply call(String method, Object body, String... path) {
        Reply reply = new Reply();
        try {
            // The base URL is read from SdkDataStore on every call, so a changed URL applies to
            // the next request.
            HttpUrl.Builder url = HttpUrl.get(SdkDataStore.getInstance().getSdkBaseUrl()).newBuilder();
            for (String segment : path) {
                // Each part is added as one encoded segment, so a sessionId containing a slash
                // stays a single segment.
                url.addPathSegment(segment);
            }
            // Bodies are written with the shared Gson. The GET and DELETE calls pass null, as
            // OkHttp requires for GET.
            Request request = new Request.Builder()
                    .url(url.build())
                    .method(method, body == null ? null : RequestBody.create(JSON, gson.toJson(body)))
                    .build();

            // Read per call, in seconds, and applied separately to connecting and to each read.
            // For example, 10 gives up after 10 s without a connection or without new bytes.
            int timeout = SdkDataStore.getInstance().getRequestTimeout();
            OkHttpClient timed = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build();

            // try-with-resources closes the response, releasing its connection, also when reading
            // the body throws.
            try (Response response = timed.newCall(request).execute()) {
                reply.code = response.code();
                // An empty or absent body leaves body as JsonNull.
                String text = response.body() == null ? "" : response.body().string();
                if (!text.isEmpty()) {
                    try {
                        // Text the parser rejects, such as an HTML error page, is kept as a string
                        // primitive so that error messages can still show it.
                        reply.body = JsonParser.parseString(text);
                    } catch (JsonParseException e) {
                        reply.body = new JsonPrimitive(text);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException, including a timeout or a failure while reading the body, is stored
            // rather than thrown, so it reaches the callback instead of the caller.
            reply.failure = e;
        }
        return reply;
    }

    private static <T> Parser<T> classParser(final Class<T> type) {
        return new Parser<T>() {
            @Override
            public T parse(JsonElement body) {
                return fromJson(body, type);
            }
        };
    }

    private static Parser<String> eventReference() {
        return new Parser<String>() {
            @Override
            public String parse(JsonElement body) {
                // Expects {"eventReference": "..."}. A missing key, a JSON null or a nested value
                // gives null, while a number is returned as its string form.
                JsonElement ref = body.isJsonObject() ? body.getAsJsonObject().get("eventReference") : null;
                return ref == null || !ref.isJsonPrimitive() ? null : ref.getAsString();
            }
        };
    }

    private static <T> T fromJson(JsonElement body, Class<T> type) {
        // Only an object body is handed to Gson, so an array or string reply yields null instead
        // of an exception.
        if (!body.isJsonObject()) {
            return null;
        }
        try {
            // Gson leaves fields missing from the body at their defaults, so {} parses to an
            // object with zero, false and null fields and counts as a success.
            return gson.fromJson(body, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
