/*
 * Asks WhatsApp to add this app's sticker pack by sending its enable-sticker-pack intent, which
 * carries a fixed pack id, content provider authority and display name. The module is exposed to
 * JavaScript as "WAStickerManager". If no app handles the intent, it shows a message dialog and
 * rejects.
 */
package com.galnotia.prumobile.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.galnotia.prumobile.R;

public class WAStickerModule extends ReactContextBaseJavaModule {

    private static String TAG = "WAStickerModule";

    public WAStickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WAStickerManager";
    }


    private Promise mPromise;
    @ReactMethod
    public void addSticker(Promise promise) {

        // WhatsApp uses this authority, together with the pack id, to read the pack from the
        // content provider.
        final String AUTHORITY = "com.galnotia.prumobile.stickercontentprovider";
        final String STICKER_APP_ID = "PRUM201902";
        final String STICKER_APP_NAME = "PRU WhatsApp Stickers";

        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", STICKER_APP_ID);
        intent.putExtra("sticker_pack_authority", AUTHORITY);
        intent.putExtra("sticker_pack_name", STICKER_APP_NAME);
        try {
            // 200 is the request code; the promise resolves right after launch, so "Success" does
            // not mean the user added the pack.
            getReactApplicationContext().startActivityForResult(intent,200,null);
            promise.resolve("Success");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Showing the dialog needs an activity; without one the promise is only rejected.
            if (getCurrentActivity() != null) {
                Util.showMsgDialog(getCurrentActivity(), getCurrentActivity().getResources().getString(R.string.SETTING_PAGE_NO_WHATSAPP));
            }
            promise.reject("Error", e.toString());
        }
    }
}
