/*
 * Adds, clears or moves a session's server-side segments. The static enqueue methods build an
 * intent with a session ID and an optional command flag and queue it under job ID 105.
 * onHandleWork then picks one action in a fixed order: a missing session stops, clearing wins over
 * replacing, and anything else adds the serialized map. Replacing chains three calls: fetch the
 * old session's segments, add them to the new session, and clear the old session only after that
 * add succeeds. Every callback just logs its outcome, and nothing is retried.
 */
package com.ellavio.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.api.ApiCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds, clears and replaces the segments of a session.
 */
public class SegmentService extends com.ellavio.sdk.services.SdkJobIntentService {

    /**
     * Private, so work is queued only through the enqueue helpers below.
     */
    private static void startSegmentWork( @NonNull Context context, @NonNull final Intent intent) {
        enqueueWork( context, SegmentService.class, 105, intent );
    }

    @Override
    protected void onHandleWork( @NonNull Intent intent ) {
        String sessionId = intent.getStringExtra( "com.ellavio.sdk.SESSION_ID" );
        String oldSessionId = intent.getStringExtra( "com.ellavio.sdk.OLD_SESSION_ID" );
        boolean clearSegment = intent.getBooleanExtra( "com.ellavio.sdk.COMMAND_CLEAR_SEGMENT", false );
        boolean replaceSegment = intent.getBooleanExtra( "com.ellavio.sdk.COMMAND_REPLACE_SESSION", false );

        // This is checked first, so a replace request with a null or empty new session ID does
        // nothing.
        if ( sessionId == null || "".equals( sessionId ) ) {
            Logger.debug( "SegmentService", "No session provided, stopping now." );
            return;
        }

        // Clearing is checked before replacing, so an intent carrying both flags only clears.
        if (clearSegment) {
            Logger.debug( "SegmentService", "Clearing segments for session: " + sessionId );
            clearSegments( sessionId );
            return;
        }

        // A null old ID passes this test and is replaced. An empty old ID falls through to the add
        // path, where a replace intent carries no SEGMENT_MAP, so the map is null.
        if ( replaceSegment && !"".equals( oldSessionId ) ) {
            Logger.debug( "SegmentService", "Replacing segments for session: " + oldSessionId );
            replaceSegments( oldSessionId, sessionId );
            return;
        }

        // An unchecked cast that expects the HashMap<String, String> put in by enqueueAddSegments.
        HashMap<String, String> segmentMap = (HashMap<String, String>) intent.getSerializableExtra( "com.ellavio.sdk.SEGMENT_MAP" );

        Logger.debug( "SegmentService", "Adding segments for session: " + sessionId );
        // A null old session means nothing is cleared after the add.
        addSegments( sessionId, segmentMap, null );
    }

    /**
     * oldSessionId is non-null only when called from replaceSegments; it names the session to
     * clear after a successful add.
     */
    private void addSegments(String sessionId, Map<String, String> map, final String oldSessionId) {
        ApiClient.addSegments( sessionId, map, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Logger.debug( "SegmentService", "Segments added." );
                // Segments moved from an old session are cleared there only once the new session
                // has them.
                if ( oldSessionId != null ) {
                    clearSegments( oldSessionId );
                }
            }

            @Override
            public void onNotFound(JsonElement errors) {
                // When the add is not found or fails, no clear runs, so the old session keeps its
                // segments.
                Logger.error( "SegmentService", "Failed to add segments, response: not found" );
            }

            @Override
            public void onFailure(boolean timeout, Throwable throwable) {
                Logger.error( "SegmentService", "Failed to add segments: ", throwable );
            }
        });
    }

    private void clearSegments( String sessionId ) {
        ApiClient.clearSegments( sessionId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Logger.debug( "SegmentService", "Segments cleared." );
            }

            @Override
            public void onNotFound(JsonElement errors) {
                Logger.debug( "SegmentService", "Segments not found." );
            }

            @Override
            public void onFailure(boolean timeout, Throwable throwable) {
                Logger.error( "SegmentService", "Failed to clear segments: ", throwable );
            }
        } );
    }

    private void replaceSegments( final String oldSessionId, final String newSessionId ) {
        ApiClient.getSegments( oldSessionId, new ApiCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                // Move the old session's segments to the new session
                if (response != null && !response.isEmpty()) {
                    addSegments( newSessionId, response, oldSessionId );
                }
            }

            @Override
            public void onNotFound(JsonElement errors) {
                Logger.debug( "SegmentService", "No segments found for this session." );
            }

            @Override
            public void onFailure(boolean timeout, Throwable throwable) {
                // Logged at debug level, unlike the other failure callbacks.
                Logger.debug( "SegmentService", "Failed to replace segments. " + throwable );
            }
        });
    }

    /**
     * The map travels as a serializable intent extra, which onHandleWork casts back.
     */
    public static void enqueueAddSegments(Context context, String sessionId, HashMap<String, String> segmentMap) {
        final Intent intent = new Intent( context, SegmentService.class );

        intent.putExtra( "com.ellavio.sdk.SESSION_ID", sessionId );
        intent.putExtra( "com.ellavio.sdk.SEGMENT_MAP", segmentMap );

        startSegmentWork( context, intent);
    }

    public static void enqueueClearSegments(Context context, String sessionId) {
        final Intent intent = new Intent( context, SegmentService.class );

        intent.putExtra( "com.ellavio.sdk.SESSION_ID", sessionId );
        intent.putExtra( "com.ellavio.sdk.COMMAND_CLEAR_SEGMENT", true );

        startSegmentWork( context, intent);
    }

    /**
     * The new session goes under SESSION_ID, which onHandleWork requires; the old session goes
     * under OLD_SESSION_ID.
     */
    public static void enqueueReplaceSegments(Context context, String oldSessionId, String newSessionId ) {
        final Intent intent = new Intent( context, SegmentService.class );

        intent.putExtra( "com.ellavio.sdk.OLD_SESSION_ID", oldSessionId );
        intent.putExtra( "com.ellavio.sdk.SESSION_ID", newSessionId );
        intent.putExtra( "com.ellavio.sdk.COMMAND_REPLACE_SESSION", true );

        startSegmentWork( context, intent);
    }

}
