package com.ellavio.sdk.services;

import com.ellavio.sdk.models.geofence.GeofenceData;
import com.ellavio.sdk.storage.ConfigStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a geofence change list from the server: entries marked removed name geofences to drop, all
 * others are new or changed geofences to (re)register.
 */
public class GeofenceUtils {

    private GeofenceUtils() {
    }

    /**
     * @return the ids the change list marks removed
     */
    public static List<String> getRemovedGeofenceIds(Map<String, GeofenceData> geofences) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, GeofenceData> entry : geofences.entrySet()) {
            if (entry.getValue().isRemoved()) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * @return the new or changed geofences of the change list
     */
    public static Map<String, GeofenceData> getChangedGeofences(Map<String, GeofenceData> geofences) {
        Map<String, GeofenceData> changed = new LinkedHashMap<>();
        for (Map.Entry<String, GeofenceData> entry : geofences.entrySet()) {
            if (!entry.getValue().isRemoved()) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    /**
     * @return the stored geofences without the removed ids, with the changed geofences put over them
     */
    public static Map<String, GeofenceData> mergeGeofences(List<String> removedIds, Map<String, GeofenceData> changedGeofences) {
        Map<String, GeofenceData> merged = new LinkedHashMap<>(ConfigStore.getInstance().getStoredGeofences());
        merged.keySet().removeAll(removedIds);
        merged.putAll(changedGeofences);
        return merged;
    }
}
