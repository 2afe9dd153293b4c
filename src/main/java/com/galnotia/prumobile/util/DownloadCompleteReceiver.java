/*
 * Checks the status of a finished DownloadManager download, builds a content Uri for the file in
 * the public Downloads directory through the app's FileProvider, and starts a viewer if any app
 * can open it. It must be registered on the same context that receives the broadcast, since it
 * calls unregisterReceiver on that context.
 */
package com.galnotia.prumobile.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * One-shot receiver for a single DownloadManager id. It opens the finished file in a viewer and
 * unregisters itself after the broadcast for that id.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private final long downloadId;

    private final DownloadManager manager;
    private final String mimeType;
    private final String fileName;

    public DownloadCompleteReceiver(DownloadManager manager, long downloadId, String fileName, String mimeType) {
        this.manager = manager;
        this.downloadId = downloadId;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts for other downloads return here without unregistering, so the receiver keeps
        // waiting for its own id; -1 covers intents that carry no id.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
            return;
        }
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = manager.query(query);
            // An empty cursor, or any status other than successful, opens nothing but still
            // reaches the unregister call below.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                    // The path is rebuilt from fileName, so the download must have been saved in
                    // public Downloads under that exact name. The ".provider" authority must also
                    // be declared with a path that covers this file.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName);

                    Uri downloadedUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                                    .getPackageName() + ".provider", file);

                    Log.i("UTIL", String.valueOf(downloadedUri));

                    Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

                    openFileIntent.setDataAndType(downloadedUri, TextUtils.isEmpty(mimeType) ? "application/pdf" : mimeType);


                    // NEW_TASK allows starting an activity from a receiver context, and the read
                    // grant lets the viewer open the content Uri.
                    openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> list = packageManager.queryIntentActivities(openFileIntent, 0);

                    // Checking for a matching activity first avoids the exception startActivity
                    // throws when nothing can handle the intent.
                    boolean isIntentSafe = list.size() > 0;

                    if (isIntentSafe) {
                        context.startActivity(openFileIntent);
                        Toast.makeText(context, "Download success!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "No Apps available to open given file!", Toast.LENGTH_LONG).show();
                    }
                }
            }
            c.close();
        }
        // Runs for every status, including failed downloads, so this receiver handles exactly one
        // broadcast for its download.
        context.unregisterReceiver(this);
    }
}
