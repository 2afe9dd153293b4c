package com.ellavio.sdk.models.notification;

import com.ellavio.sdk.models.SdkRequest;

/**
 * Asks the server for the campaign of a geofence or beacon transition. Geofence requests carry the
 * geofence id and location, beacon requests the beacon identity; an exit adds the dwell and the
 * event id of the matching enter.
 */
public class NotificationRequest extends SdkRequest {

    private String geofenceId;
    private String locationString;
    private String bleUUID;
    private Integer bleMajorId;
    private Integer bleMinorId;
    private boolean regionEntered;
    private boolean regionExited;
    private Long dwell;
    private String exitEventId;

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }

    public void setBleUUID(String bleUUID) {
        this.bleUUID = bleUUID;
    }

    public void setBleMajorId(int bleMajorId) {
        this.bleMajorId = bleMajorId;
    }

    public void setBleMinorId(int bleMinorId) {
        this.bleMinorId = bleMinorId;
    }

    public boolean getRegionEntered() {
        return regionEntered;
    }

    public void setRegionEntered(boolean regionEntered) {
        this.regionEntered = regionEntered;
    }

    public boolean getRegionExited() {
        return regionExited;
    }

    public void setRegionExited(boolean regionExited) {
        this.regionExited = regionExited;
    }

    public void setDwell(long dwell) {
        this.dwell = dwell;
    }

    public void setExitEventId(String exitEventId) {
        this.exitEventId = exitEventId;
    }
}
