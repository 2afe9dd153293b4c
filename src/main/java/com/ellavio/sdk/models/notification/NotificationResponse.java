package com.ellavio.sdk.models.notification;

/**
 * Campaign found for a geofence or beacon transition. event is the reference logged when the
 * campaign is opened; xevent is the transition's event id, sent back as exitEventId on the exit.
 */
public class NotificationResponse {

    private CampaignMessage message;
    private CampaignType campaignType;
    private String event;
    private String xevent;

    public CampaignMessage getMessage() {
        return message;
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public String getEvent() {
        return event;
    }

    public String getXevent() {
        return xevent;
    }
}
