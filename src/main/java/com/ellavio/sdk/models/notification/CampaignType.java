package com.ellavio.sdk.models.notification;

/**
 * How a campaign is presented: a notification with text (and maybe a URL to open on tap), or an
 * HTML page shown in the campaign web view.
 */
public enum CampaignType {
    TEXT, HTML
}
