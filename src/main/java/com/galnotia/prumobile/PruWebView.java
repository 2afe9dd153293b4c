/*
 * A WebView that, when constructed, installs a private client and immediately loads a fixed start
 * page. The client keeps every link inside this view and shows an alert dialog each time a page
 * finishes loading.
 */
package com.galnotia.prumobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PruWebView extends WebView {

    public PruWebView(Context context) {
        super(context);

        //listen to page load result
        setWebViewClient(new PruWebviewClient());

        loadUrl("https://www.google.com");
    }

    //privately implement WebViewClient
    private class PruWebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the URL itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //this will be called when the page has finished loading
            AlertDialog.Builder builder = new AlertDialog.Builder(PruWebView.this.getContext());
            // onPageFinished can fire more than once for one navigation, for example on redirects,
            // so the dialog may appear several times. The OK listener is empty because the
            // positive button already dismisses the dialog.
            builder.setMessage("Load finished")
                    .setTitle("Finish")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            //show the popup
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
