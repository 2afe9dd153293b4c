package com.ellavio.sdk.models.event;

/**
 * Event types; toString() is the value sent to the server and carried in intents.
 */
public enum EventType {
    INSTALL,
    LOCATION_PERMISSION_GRANTED,
    LOCATION_PERMISSION_DENIED,
    ENTER,
    EXIT
}
