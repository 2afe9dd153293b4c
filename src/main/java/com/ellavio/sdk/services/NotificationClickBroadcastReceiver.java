/*
 * Handles a tap on a notification: it reads the campaign URL and event reference from the
 * broadcast extras and logs the event through EventService when a reference is present. It then
 * maps the URL scheme to a dial, send-to or view intent and starts that intent in a new task.
 */
package com.ellavio.sdk.services;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ellavio.sdk.Logger;

/**
 * Handles notification click events
 */
public class NotificationClickBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug( "NotificationClickRcvr", "Notification click broadcast received." );

        String campaignUrl = intent.getStringExtra( "com.ellavio.sdk.CAMPAIGN_URL" );
        String eventRefId = intent.getStringExtra( "com.ellavio.sdk.EVENT_REF_ID" );

        // Returning here comes before event logging, so a click without a URL records nothing,
        // even when an event reference is set.
        if ( campaignUrl == null ) {
            return;
        }

        // Null and empty references are both skipped.
        if ( eventRefId != null && !"".equals( eventRefId ) ) {
            EventService.logEvent( context, eventRefId );
        }

        Intent eventIntent = null;
        // Only these schemes open anything. Any other URL is ignored without an error.
        if ( campaignUrl.startsWith( "tel:" ) ) {
            eventIntent = new Intent( Intent.ACTION_DIAL );
        } else if ( campaignUrl.startsWith( "mailto:" ) ) {
            eventIntent = new Intent( Intent.ACTION_SENDTO );
        } else if ( campaignUrl.startsWith( "http://" ) || campaignUrl.startsWith( "https://" ) ) {
            eventIntent = new Intent( Intent.ACTION_VIEW );
        } else if ( campaignUrl.startsWith( "deeplink://" ) ) {
            eventIntent = new Intent( Intent.ACTION_VIEW );
        }

        if ( eventIntent != null ) {
            eventIntent.setData( Uri.parse( campaignUrl ) );
            // A BroadcastReceiver's Context is not an Activity, so starting an activity from it
            // needs FLAG_ACTIVITY_NEW_TASK.
            eventIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            try {
                context.startActivity( eventIntent );
            } catch ( ActivityNotFoundException e ) {
                Logger.error( "NotificationClickRcvr", "Failed to launch activity for deeplink:" + campaignUrl, e );
            }
        }
    }

}
