/*
 * Builds an email share intent whose HTML body has its lists flattened, with an optional image
 * attachment written to a fixed file in the public Downloads directory. One lazily created
 * instance is shared.
 */
package com.galnotia.prumobile.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntentUtil {

    private static IntentUtil intentUtil;

    private IntentUtil() {
    }

    public static IntentUtil getInstance() {
        if (intentUtil == null) {
            intentUtil = new IntentUtil();
        }
        return intentUtil;
    }

    /**
     * Flattens lists into line breaks and bullet prefixes. For example, "<ul><li>A</li></ul>"
     * becomes "<br><br>&nbsp;&nbsp;&#8226;&nbsp;&nbsp;A<br><br>".
     */
    private String formatHTMLTag(String html) {
        html = html.replaceAll("<ul>", "<br><br>");
        html = html.replaceAll("</ul>", "<br>");
        html = html.replaceAll("<li>", "&nbsp;&nbsp;&#8226;&nbsp;&nbsp;");
        html = html.replaceAll("</li>", "<br>");

        return html;
    }

    public Intent getEmailIntent(Context context, String mSubject, String mHTMLContent, Bitmap bitmap) {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // EXTRA_TEXT carries the HTML rendered to styled text for mail apps that ignore
        // EXTRA_HTML_TEXT, which receives the flattened markup itself.
        mailIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(formatHTMLTag(mHTMLContent)));
        mailIntent.putExtra(Intent.EXTRA_HTML_TEXT, formatHTMLTag(mHTMLContent));
        mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bitmap != null) {
            // Every call writes to the same file name, so each email replaces the previous
            // attachment file.
            File f = getEmailImage(context, bitmap, "email_img.PNG");
            mailIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(f));
        }

        return mailIntent;
    }

    private static File getEmailImage(Context context, Bitmap bitmap, String fileName) {
        Log.i("ContentValues", "context : " + context);
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName);
        // An existing file is deleted first; if deletion fails, opening the FileOutputStream still
        // truncates it.
        if (f.exists()) {
            if (f.delete())
                Log.i("ContentValues", "File is deleted successfully");
            else
                Log.i("ContentValues", "File is not deleted");
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(f);
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException fnf) {
            Log.i("ContentValues", "FileNotFoundException : " + fnf);
            fnf.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Errors are only logged and the File is returned in every case, so callers get the path
        // whether or not the image was written.
        return f;
    }
}
