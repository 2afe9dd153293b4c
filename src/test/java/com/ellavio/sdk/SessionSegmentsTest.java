/*
 * Checks PulseSdk's session segments against a stub server through SdkHost, which setUp builds
 * fresh with a new sdk and tearDown closes. SDK calls only queue work, and host.runWork() runs it,
 * so the server's per-session segment map is read only after that call. Adds are merged into the
 * map, and clearing empties it. updateSessionId rejects a non-hex id and ignores the current id.
 * Any other id moves the segments and then re-sends the INSTALL event. If the new session refuses
 * the segments, they stay on the old session.
 */
package com.ellavio.sdk;

import android.app.Application;

import com.ellavio.stubs.server.SdkServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Segments of the session, and moving them when the session id changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class SessionSegmentsTest {

    private SdkHost host;
    private PulseSdk sdk;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        sdk = host.newSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void segmentsAreAddedToTheSessionAndCleared() throws Exception {
        Map<String, String> segments = new HashMap<>();
        segments.put("tier", "gold");
        sdk.addSegments(segments);
        // Changing the map after addSegments does not change what the server gets: "gold" is still
        // expected, so the values are taken when the call is made.
        segments.put("tier", "changed after the call");
        // A second add with another key is merged with the first; it does not replace the earlier
        // segments.
        sdk.addSegments(Collections.singletonMap("region", "north"));
        host.runWork();

        Map<String, String> expected = new HashMap<>();
        expected.put("tier", "gold");
        expected.put("region", "north");
        assertEquals(expected, host.server.segments(sdk.getSessionId()));

        sdk.clearSegments();
        // Clearing twice before the work runs still ends in an empty map, so a repeated clear is
        // harmless.
        sdk.clearSegments();
        host.runWork();
        assertEquals(Collections.emptyMap(), host.server.segments(sdk.getSessionId()));
    }

    @Test
    public void updateSessionIdMovesTheSegmentsAndSendsTheInstallAgain() throws Exception {
        String oldSession = sdk.getSessionId();
        sdk.addSegments(Collections.singletonMap("tier", "gold"));
        host.runWork();

        // The id is checked when the call is made: a non-hex id throws before any work is queued.
        assertThrows(IllegalArgumentException.class, () -> sdk.updateSessionId("not-hex"));
        sdk.updateSessionId(oldSession);
        // Updating to the id already in use queues no work, so runWork returns an empty list of
        // services.
        assertEquals(Collections.emptyList(), host.runWork());
        assertEquals(oldSession, sdk.getSessionId());

        sdk.updateSessionId("abc123");
        // The segments are moved before the event is sent: runWork reports the services in the
        // order they ran.
        assertEquals(Arrays.asList("SegmentService", "EventService"), host.runWork());
        assertEquals("abc123", sdk.getSessionId());
        assertEquals(Collections.singletonMap("tier", "gold"), host.server.segments("abc123"));
        assertEquals(Collections.emptyMap(), host.server.segments(oldSession));
        // The first recorded event is the re-sent INSTALL, which now carries the new session id.
        JsonObject install = host.server.events().get(0);
        assertEquals("INSTALL", install.get("eventType").getAsString());
        assertEquals("abc123", install.get("sessionId").getAsString());
    }

    @Test
    public void segmentsTheNewSessionDidNotTakeStayWithTheOldOne() throws Exception {
        String oldSession = sdk.getSessionId();
        sdk.addSegments(Collections.singletonMap("tier", "gold"));
        host.runWork();

        // The route makes the PUT of segments to the new session answer 503, so the move fails.
        host.server.route("PUT", "sessions/abc123/segments", call -> SdkServer.Reply.errors(503, "session", "unavailable"));
        sdk.updateSessionId("abc123");
        host.runWork();
        // After the failed PUT, the old session still holds its segments instead of losing them.
        assertEquals(Collections.singletonMap("tier", "gold"), host.server.segments(oldSession));
    }
}
