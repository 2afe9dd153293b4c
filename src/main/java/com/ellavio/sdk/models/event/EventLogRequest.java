package com.ellavio.sdk.models.event;

import com.ellavio.sdk.models.SdkRequest;

/**
 * Body of an event log: a user acted on the campaign of the event the reference names.
 */
public class EventLogRequest extends SdkRequest {

    private String eventReference;

    public void setEventReference(String eventReference) {
        this.eventReference = eventReference;
    }
}
