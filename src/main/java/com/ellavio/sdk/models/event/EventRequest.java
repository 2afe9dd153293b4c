/*
 * Body of POST events, written by ApiClient's default Gson. That Gson leaves out fields that are
 * still null, so a geofence event sends no beacon fields and an ENTER sends no dwell or reference.
 */
package com.ellavio.sdk.models.event;

import com.ellavio.sdk.models.SdkRequest;

/**
 * Body of a tracked event. An EXIT carries the reference the server gave the matching ENTER and
 * the dwell in seconds.
 */
public class EventRequest extends SdkRequest {

    private String eventType;
    private String beaconId;
    private Integer beaconMajor;
    private Integer beaconMinor;
    private String eventReference;
    /**
     * Boxed so an event without a dwell leaves it null and omitted, rather than sending a dwell of
     * 0.
     */
    private Integer dwell;
    private String geofenceId;
    private String locationString;

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setBeaconMajor(Integer beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public void setEventReference(String eventReference) {
        this.eventReference = eventReference;
    }

    public void setDwell(Integer dwell) {
        this.dwell = dwell;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }
}
