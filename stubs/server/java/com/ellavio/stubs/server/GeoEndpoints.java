// Stand-in for the SDK server's geofence and campaign endpoints.
package com.ellavio.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Geofences and campaigns come from stubs/server/data/geo-server.json and are added to the
 * server's data() as "geofencing" and "campaigns", so a change there applies to the next request.
 *
 * <pre>
 * POST geofences      401 unknown client. The geofences within nearbyRange meters of the request's
 *                     locationString ("lat,lng"; all of them without one): to a device the first
 *                     time (and after it starts anew, see forget) the whole set, after that only
 *                     the changes since its last answer (new or moved geofences, and
 *                     {"removed": true} for those it should drop), with checkForGeofence (s) and
 *                     checkGeofenceRange (m).
 * POST notifications  401 unknown client. Records the transition (regionEntered: ENTER, else EXIT)
 *                     as an event; its reference is the xevent. The campaign for the geofenceId, or
 *                     for the beacon (bleUUID, bleMajorId, bleMinorId), and that transition is
 *                     recorded as a CAMPAIGN event whose reference is the event (the one an opened
 *                     campaign logs): {message, campaignType, event, xevent}. Without a campaign,
 *                     404 {"errors": {"xevent": ...}}.
 * </pre>
 */
public class GeoEndpoints {

    /** The geofences each device (clientId/deviceId) was last answered with. */
    private final Map<String, Map<String, JsonObject>> answered = new HashMap<>();

    /** The device (clientId/deviceId) starts anew: its next answer is the whole set. */
    void forget(String device) {
        synchronized (answered) {
            answered.remove(device);
        }
    }

    public void register(final SdkServer server) {
        try {
            JsonObject data = SdkServer.readData("geo-server.json");
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                server.data().add(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        server.route("POST", "geofences", call -> {
            SdkServer.Reply unauthorized = server.authorize(call.json());
            if (unauthorized != null) {
                return unauthorized;
            }
            JsonObject geofencing = server.data().getAsJsonObject("geofencing");
            Map<String, JsonObject> nearby = nearby(geofencing, call.string("locationString"));

            JsonObject geofences = new JsonObject();
            synchronized (answered) {
                Map<String, JsonObject> before = answered.put(call.string("clientId") + "/" + call.string("deviceId"), nearby);
                for (Map.Entry<String, JsonObject> entry : nearby.entrySet()) {
                    if (before == null || !entry.getValue().equals(before.get(entry.getKey()))) {
                        geofences.add(entry.getKey(), entry.getValue());
                    }
                }
                if (before != null) {
                    for (String id : before.keySet()) {
                        if (!nearby.containsKey(id)) {
                            JsonObject removed = new JsonObject();
                            removed.addProperty("removed", true);
                            geofences.add(id, removed);
                        }
                    }
                }
            }

            JsonObject body = new JsonObject();
            body.add("checkForGeofence", geofencing.get("checkForGeofence"));
            body.add("checkGeofenceRange", geofencing.get("checkGeofenceRange"));
            body.add("geofences", geofences);
            return SdkServer.Reply.ok(body);
        });

        server.route("POST", "notifications", call -> {
            JsonObject request = call.json();
            SdkServer.Reply unauthorized = server.authorize(request);
            if (unauthorized != null) {
                return unauthorized;
            }
            String transition = request.has("regionEntered") && request.get("regionEntered").getAsBoolean() ? "ENTER" : "EXIT";
            JsonObject event = request.deepCopy();
            event.addProperty("eventType", transition);
            String xevent = server.recordEvent(event);

            JsonObject campaign = campaignFor(server.data(), request, transition);
            if (campaign == null) {
                return SdkServer.Reply.errors(404, "xevent", xevent);
            }
            JsonObject shown = new JsonObject();
            shown.addProperty("eventType", "CAMPAIGN");
            shown.add("campaignId", campaign.get("id"));
            shown.addProperty("transitionReference", xevent);
            shown.add("deviceId", request.get("deviceId"));

            JsonObject body = new JsonObject();
            body.add("message", campaign.get("message"));
            body.add("campaignType", campaign.get("campaignType"));
            body.addProperty("event", server.recordEvent(shown));
            body.addProperty("xevent", xevent);
            return SdkServer.Reply.ok(body);
        });
    }

    private static Map<String, JsonObject> nearby(JsonObject geofencing, String locationString) {
        double range = geofencing.get("nearbyRange").getAsDouble();
        Map<String, JsonObject> nearby = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : geofencing.getAsJsonObject("geofences").entrySet()) {
            JsonObject geofence = entry.getValue().getAsJsonObject();
            if (locationString == null || distance(locationString, geofence) <= range) {
                nearby.put(entry.getKey(), geofence.deepCopy());
            }
        }
        return nearby;
    }

    /**
     * Meters between "lat,lng" and the geofence's centre (haversine, mean earth radius).
     */
    private static double distance(String locationString, JsonObject geofence) {
        String[] latLng = locationString.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(latLng[0].trim()));
        double lat2 = Math.toRadians(geofence.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(geofence.get("longitude").getAsDouble() - Double.parseDouble(latLng[1].trim()));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject campaignFor(JsonObject data, JsonObject request, String transition) {
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            if (!transition.equals(campaign.get("transition").getAsString())) {
                continue;
            }
            if (campaign.has("geofenceId") ? campaign.get("geofenceId").equals(request.get("geofenceId")) : isBeacon(campaign.getAsJsonObject("beacon"), request)) {
                return campaign;
            }
        }
        return null;
    }

    private static boolean isBeacon(JsonObject beacon, JsonObject request) {
        return beacon.get("uuid").equals(request.get("bleUUID"))
                && beacon.get("major").equals(request.get("bleMajorId"))
                && beacon.get("minor").equals(request.get("bleMinorId"));
    }
}
