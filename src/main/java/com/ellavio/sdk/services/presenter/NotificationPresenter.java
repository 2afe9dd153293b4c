package com.ellavio.sdk.services.presenter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ellavio.sdk.activities.CampaignWebView;
import com.ellavio.sdk.models.notification.CampaignType;
import com.ellavio.sdk.services.NotificationClickBroadcastReceiver;

/**
 * Presents a campaign: opens its URL, shows it as a notification whose tap goes to
 * NotificationClickBroadcastReceiver, or opens an HTML campaign in CampaignWebView.
 */
public class NotificationPresenter {

    private static final String CHANNEL_ID = "com.ellavio.sdk.CAMPAIGNS";

    private NotificationPresenter() {
    }

    /**
     * A campaign with a URL and no alert text has nothing to show, so its URL is opened at once.
     */
    public static boolean isUrlOnly(CampaignType type, String url, String msg) {
        return type != CampaignType.HTML && url != null && !url.isEmpty() && (msg == null || msg.isEmpty());
    }

    public static void openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from a service, so it needs a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * HTML campaigns open the web view with the content; all others post a notification with the
     * alert text. Either way the event reference goes along, so opening the campaign logs it.
     */
    public static void showNotification(Context context, String msg, String content, String url, CampaignType type, String event) {
        if (type == CampaignType.HTML) {
            Intent intent = new Intent(context, CampaignWebView.class);
            intent.putExtra("com.ellavio.sdk.CAMPAIGN_HTML", content);
            intent.putExtra("com.ellavio.sdk.EVENT_REF_ID", event);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        // One notification per campaign event, so a later campaign does not take over the tap of an
        // earlier one.
        int notificationId = String.valueOf(event).hashCode();

        Intent clickIntent = new Intent(context, NotificationClickBroadcastReceiver.class);
        clickIntent.putExtra("com.ellavio.sdk.CAMPAIGN_URL", url);
        clickIntent.putExtra("com.ellavio.sdk.EVENT_REF_ID", event);
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Campaigns", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setContentIntent(clickPendingIntent)
                .setAutoCancel(true);

        manager.notify(notificationId, builder.build());
    }
}
