package com.ellavio.sdk.models.notification;

/**
 * The presentable part of a campaign: the alert text, the URL to open and, for HTML campaigns, the
 * page content.
 */
public class CampaignMessage {

    private String alert;
    private String url;
    private String content;

    public String getAlert() {
        return alert;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
