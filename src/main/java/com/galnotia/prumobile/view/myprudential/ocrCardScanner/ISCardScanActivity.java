/*
 * Scans a payment card with the camera through CCREngine and registers it with a SOAP service.
 * onCreate reads the caller's options from the intent and starts the engine on a background task,
 * cancelling with the engine's code if init fails. The overridden detectBorder keeps the latest
 * card border in a shared array. When recognizeCard gets a positive result, it saves the original
 * and cropped frames to the caller's paths and hands off to showResult. showResult reloads the
 * cropped image, checks that the card is VISA or MasterCard, and sends it to registerCard. Each
 * finish ends the activity with either RESULT_OK and a callback URL, or RESULT_CANCELED and an
 * error code.
 */
package com.galnotia.prumobile.view.myprudential.ocrCardScanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.galnotia.prumobile.Config;
import com.galnotia.prumobile.R;
import com.galnotia.prumobile.service.SOAPHttpService.BaseSOAPHttpSerivce;
import com.galnotia.prumobile.service.SOAPHttpService.RegisterCardSOAPService;
import com.galnotia.prumobile.util.Log;
import com.galnotia.prumobile.util.Util;
import com.galnotia.prumobile.util.ccrsdk.CCREngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ISCardScanActivity extends ISBaseScanActivity {
    // input
    public static final String EXTRA_KEY_GET_NUMBER_IMG = "EXTRA_KEY_GET_NUMBER_IMG";
    /**
     * Both extras are file paths. The full frame is written to the original path as JPEG. The crop
     * is written to the trimmed path and later read back from it, so an empty trimmed path makes
     * showResult fail with UNKNOWN_ERROR.
     */
    public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";
    public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";

    public static final String EXTRA_KEY_TIME = "EXTRA_KEY_TIME";
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";
    /**
     * Carries an OCRScannerError code, or the engine's own nonzero init code, back to the caller
     * on cancellation.
     */
    public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
    public static final  String EXTRA_KEY_CLIENT_CODE = "EXTRA_KEY_CLIENT_CODE";
    /**
     * Read as input and returned with every result; on success it is appended to the ESV base URL.
     */
    public static final  String EXTRA_KEY_CALLBACK_URL = "EXTRA_KEY_CALLBACK_URL";

    /**
     * This class itself sets only UNKNOWN_ERROR, NON_CREDITCARD and NON_VISA_MASTERCARD; an init
     * failure returns whatever code init gave.
     */
    public interface OCRScannerError {
        int UNKNOWN_ERROR = 500;
        int NON_CREDITCARD = 501;
        int NON_VISA_MASTERCARD = 502;

        int PACKAGE_NAME_MISMATCH = 101;
        int APP_KEY_ERROR = 102;
        int APP_KEY_TIME_OUT = 103;
        int APP_EXCEED_MAXIMUM = 104;

        int SIGNATURE_ERROR = 201;
        int UNKNOWN_LIBRARY_ERROR = 202;
        int LIBRARY_SERVER_ERROR = 203;
        int NETWORK_ERROR = 204;

        int APP_KEY_PACKAGE_ERROR = 205;
    }

    CCREngine mCCREngine;
    /**
     * Intent options, set once in onCreate; a null or empty path skips saving that image.
     */
    boolean needNumberImg = false;
    String needTrimedImg = null;
    String needOriginalImg = null;
    String callbackURL = null;
    String clientCode = null;
    /**
     * Copy of the last border found by detectBorder, which recognizeCard reads to crop; it keeps
     * the previous values when detection returns null.
     */
    int[] border = new int[8];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardType(0);
        mCCREngine = new CCREngine();

        Intent intent = getIntent();
        needNumberImg = intent.getBooleanExtra(EXTRA_KEY_GET_NUMBER_IMG, false);

        needTrimedImg = intent.getStringExtra(EXTRA_KEY_GET_TRIMED_IMG);
        needOriginalImg = intent.getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG);
        callbackURL = intent.getStringExtra(EXTRA_KEY_CALLBACK_URL);
        clientCode = intent.getStringExtra(EXTRA_KEY_CLIENT_CODE);

        String appkey = intent.getStringExtra("EXTRA_KEY_APP_KEY");
        // Engine initialisation runs on a background thread, and only its result is handled on the
        // main thread in onPostExecute.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return mCCREngine.init(getApplicationContext(), appkey);
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Zero means the engine is ready; any other value ends the activity with that
                // value as the error code.
                if (code != 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, code);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }.execute();

    }

    @Override
    protected void onDestroy() {
        // Frees the engine created in onCreate.
        mCCREngine.release();
        super.onDestroy();
    }

    /**
     * Runs after a successful recognition. It shows loading, parses the expiry, loads and
     * Base64-encodes the cropped image, filters on card type and calls registerCard. Every failure
     * path goes through showFailResult, which ends the activity.
     */
    void showResult(final CCREngine.ResultData ret, byte[] data, int width, int height, long time, Bitmap numberImg) {

        // Posted with runOnUiThread so the loading view is touched on the main thread, whichever
        // thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });

        String cardNumber = ret.getCardNumber();
        String cardHolderName = ret.getCardHolderName();

        String month = "";
        String year = "";
        // The valid-thru text is split at the slash, e.g. 09/27 gives month 09 and year 27; an
        // empty value leaves both as empty strings.
        if (!ret.getCardValidThru().isEmpty()) {
            month = ret.getCardValidThru().split("/")[0];
            year = ret.getCardValidThru().split("/")[1];
        }

        //read the trimmed card image from local and encode it
        File mainDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ocr_images");
        // mkdirs returns false when the folder already exists as well as when creation fails; the
        // result is only logged.
        if(!mainDir.mkdirs())
        {
            Log.e("ISCardScanActivity", "Directory not created");
        }

        // Reads the trimmed image saved at the caller's path and re-encodes it as PNG. PNG ignores
        // the quality value. The bytes are then sent as Base64 in the request, and Base64.DEFAULT
        // inserts line breaks. Without that image the card is not registered.
        Bitmap bitmap = TextUtils.isEmpty(needTrimedImg) ? null : BitmapFactory.decodeFile(needTrimedImg);
        // Also null when the file cannot be decoded, e.g. when recognizeCard could not crop or
        // write it.
        if (bitmap == null) {
            showFailResult(OCRScannerError.UNKNOWN_ERROR, ret, "Card image missing.");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        // bank card type 1 is a credit card; credit card type 4 is VISA, 5 is MasterCard
        if (ret.getBankCardType() == CCREngine.CCR_TYPE_CREDIT_CARD ){
            // Only VISA and MASTER can reach registration; OTHER always ends in
            // NON_VISA_MASTERCARD.
            String cardType;
            switch (ret.getCreditCardType()) {
                case CCREngine.CCR_CARD_TYPE_VISA:
                    cardType = "VISA";
                    break;
                case CCREngine.CCR_CARD_TYPE_MASTER:
                    cardType = "MASTER";
                    break;
                default:
                    cardType = "OTHER";
                    break;
            }

            if(ret.getCreditCardType() != CCREngine.CCR_CARD_TYPE_VISA && ret.getCreditCardType() != CCREngine.CCR_CARD_TYPE_MASTER) {
                showFailResult(OCRScannerError.NON_VISA_MASTERCARD, ret, "Non VISA/MasterCard detected.");
            } else  {
                RegisterCardSOAPService soapService = new RegisterCardSOAPService();
                // Spaces are stripped before sending, e.g. 1234 5678 becomes 12345678.
                cardNumber = cardNumber.replace(" ", "");
                android.util.Log.d("ISCard", "showResult: " + "(Debug Info:\n" +
                        "Card Ins Name: " + ret.getCardInsName() + "\n" +
                        "Card Type: " + ret.getBankCardType() + "\n" +
                        "Credit Card Type: " + ret.getCreditCardType() + ")");

                // Results come back through the callbacks below, and each callback posts
                // hideLoading before setting a result and finishing.
                soapService.registerCard(clientCode, cardNumber, cardHolderName, month, year, cardType, encodedImage, new BaseSOAPHttpSerivce.SOAPCallbacks() {
                    @Override
                    public void onSuccess(String type, String result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        String message = getResources().getString(R.string.OCR_SUCCESS_MSG);
                        String successMsg;
                        if (Boolean.parseBoolean("false")){
                            successMsg = message + "\n(Debug Info:\n" +
                                    "Card Number: " + ret.getCardNumber() + "\n" +
                                    "Card Holder Name: " + ret.getCardHolderName() + "\n" +
                                    "Card Valid Tru: " + ret.getCardValidThru() + "\n" +
                                    "Card Ins Name: " + ret.getCardInsName() + "\n" +
                                    "Card Type: " + ret.getBankCardType() + "\n" +
                                    "Credit Card Type: " + ret.getCreditCardType() + ")";
                        } else {
                            successMsg = message;
                        }

                        Intent intent = new Intent();
                        String esvUrl = Config.ESV_URL();
                        // callbackURL must be non-empty here because charAt(0) is read. A leading
                        // slash is dropped before joining, e.g. /a/b? becomes a/b?, so the extra
                        // is ESV_URL + a/b? + result.
                        if(callbackURL.charAt(0) == '/') {
                            callbackURL = callbackURL.substring(1);
                        }
                        intent.putExtra(EXTRA_KEY_CALLBACK_URL, esvUrl + callbackURL+result);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(String type, String msg, Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        // Any service error is reported as UNKNOWN_ERROR; the service's message
                        // and exception are not passed on.
                        showFailResult(OCRScannerError.UNKNOWN_ERROR, ret, "API call failed.");
                    }
                });
            }

        } else {
            showFailResult(OCRScannerError.NON_CREDITCARD, ret, "Non credit card detected.");
        }
    }

    /**
     * Ends the activity with RESULT_CANCELED, carrying the error code, callback URL and client
     * code back to the caller.
     */
    private void showFailResult(final int errorCode, CCREngine.ResultData data, String msg) {
        if (Boolean.parseBoolean("false") && data != null){
            String cancelMsg = "Debug Info:"+ "\n" +
                    msg + "\n" +
                    "(OCR result:\n" +
                    "Card Number: " + data.getCardNumber() + "\n" +
                    "Card Holder Name: " + data.getCardHolderName() + "\n" +
                    "Card Valid Tru: " + data.getCardValidThru() + "\n" +
                    "Card Ins Name: " + data.getCardInsName() + "\n" +
                    "Card Type: " + data.getBankCardType() + "\n" +
                    "Credit Card Type: " + data.getCreditCardType() + ")";
            Util.showMsgDialog(ISCardScanActivity.this, cancelMsg, new Util.onDialogClickEvent() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, errorCode);
                    intent.putExtra(EXTRA_KEY_CALLBACK_URL, callbackURL);
                    intent.putExtra(EXTRA_KEY_CLIENT_CODE, clientCode);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, errorCode);
            intent.putExtra(EXTRA_KEY_CALLBACK_URL, callbackURL);
            intent.putExtra(EXTRA_KEY_CLIENT_CODE, clientCode);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Passes the frame and search rectangle to the engine and returns its result unchanged. A
     * non-null result must hold at least 8 values, and the first 8 are copied into border for the
     * next crop.
     */
    @Override
    public int[] detectBorder(byte[] data, int imageWidth, int imageHeight,
                              int left, int top, int right, int bottom) {
        int[] result = mCCREngine.detectBorder(data, imageWidth, imageHeight,
                left, top, right, bottom);
        if (result != null) {
            for (int i = 0; i < 8; i++) {
                border[i] = result[i];
            }
        }
        return result;
    }

    /**
     * Recognizes one frame. A code above zero saves the requested images and starts showResult,
     * and the code is returned either way, so codes of zero or less skip all saving.
     */
    @Override
    public int recognizeCard(byte[] data, int imageWidth, int imageHeight) {

        long time = System.currentTimeMillis();
        CCREngine.ResultData ret = mCCREngine.recognize(data, imageWidth, imageHeight);
        // time is the elapsed milliseconds of recognize alone.
        time = System.currentTimeMillis() - time;

        if (ret.getCode() > 0) {
            if (!TextUtils.isEmpty(needOriginalImg)) {
                try {
                    // The frame is read as NV21 and written whole as JPEG quality 80 to the
                    // caller's path; a failure is printed and does not stop the result.
                    YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, imageWidth, imageHeight, null);
                    FileOutputStream fos = new FileOutputStream(needOriginalImg);
                    yuvimage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 80, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Bitmap trimedImage = null;
            // showResult reads back the crop written here, so a skipped or failed crop leads to
            // the Card image missing failure.
            if (!TextUtils.isEmpty(needTrimedImg) && border != null) {
                try {
                    // An image left from an earlier scan is not sent with this card.
                    new File(needTrimedImg).delete();
                    boolean toRgb = false;

                    // Crops using the latest detected border and the recognized rotation angle.
                    trimedImage = mCCREngine.ProcessImage(data, imageWidth, imageHeight, border, ret.getRotateAngle(), toRgb);
                    // Saved as JPEG quality 80; showResult later decodes it and re-encodes it as
                    // PNG.
                    if (trimedImage != null) {
                        FileOutputStream fos = new FileOutputStream(needTrimedImg);
                        trimedImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                        trimedImage.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Bitmap numberBmp = null;
            // With needNumberImg set, the number area is cropped from getCardNumPos instead of
            // from the border.
            if (needNumberImg) {
                numberBmp = mCCREngine.ProcessImage(data, imageWidth, imageHeight, ret.getCardNumPos(), ret.getRotateAngle());
            } else {
                numberBmp = trimedImage;
            }
            showResult(ret, data, imageWidth, imageHeight, time * 2L, numberBmp);
        }

        return ret.getCode();
    }

}
