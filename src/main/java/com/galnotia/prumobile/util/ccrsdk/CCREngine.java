package com.galnotia.prumobile.util.ccrsdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.intsig.nativelib.BankCardScan;
import com.galnotia.prumobile.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Credit card recognition SDK engine.
 * 
 * Initialise the engine first with {@link #init(Context, String)}; it is ready
 * to use when {@link #AUTH_SUCCESS} is returned. Preview frames can then be
 * passed to {@link #detectBorder}, {@link #ProcessImage} and
 * {@link #recognize}. Call {@link #release()} when the engine is no longer
 * needed.
 */
public class CCREngine {

	SharedPreferences mStorage;
	String sClientId;
	private static final String TAG = "CCREngine";

	final String VERSION = "1.0.6";
	final String sSdkName = "CCRSDK";
	// supply your vendor id here.
	String sVendorId = "IntSig";
	final long TIME_TO_REPORT = 1474200000000l;

	public static final int CCR_CARD_TYPE_UNKNOWN = 0;
	public static final int CCR_CARD_TYPE_VISA = 4;
	public static final int CCR_CARD_TYPE_MASTER = 5;
	public static final int CCR_CARD_TYPE_MAESTRO = 6;
	public static final int CCR_CARD_TYPE_AMEX = 7;
	public static final int CCR_CARD_TYPE_DINERS = 8;
	public static final int CCR_CARD_TYPE_DISCOVER = 9;
	public static final int CCR_CARD_TYPE_JCB = 10;
	public static final int CCR_CARD_TYPE_CHINA_UNIONPAY = 11;

	final String PREFERENCE_NAME = "CCREngnie";
	final String KEY_DEVICEID = "DEVICEID";
	final String KEY_AUTHINFO = "AUTHINFO";
	final String KEY_INVOKETIMES = "INVOKETIMES";

	public static final int CCR_TYPE_UNKNOWN = 0;
	public static final int CCR_TYPE_CREDIT_CARD = 1;
	public static final int CCR_TYPE_DEBIT_CARD = 2;
	public static final int CCR_TYPE_QUASI_CREDIT_CARD = 3;

	final String KEY_TIME_REPORT = "CCRSDK_LAST_REPORT_TIME";
	final int TYPE_NO_REPORT = 0;
	final int TYPE_REPORT_EVERY_TIME = 1;
	final int TYPE_REPORT_AFTER_YEAR = 2;
	final int TYPE_REPORT_EVERY_WEEK = 3;

	int type_of_report = TYPE_NO_REPORT;

	public static final int AUTH_SUCCESS = 0;

	public static final int ERROR_PACKAGENAME = 101;
	public static final int ERROR_APP_KEY = 102;
	public static final int ERROR_EXPIRED = 103;
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;

	public static final int ERROR_SIGNATURE = 201;
	public static final int ERROR_INNER = 202;
	public static final int SERVER_ERROR = 203;
	public static final int INTERNET_ERROR = 204;
	public static final int ERROR_APP = 205;

	String mSecret;

	/**
	 * 
	 * @param context
	 *            The global context
	 * @param appKey
	 * @return
	 */
	public int init(Context context, String appKey) {
		if (appKey == null)
			return ERROR_APP_KEY;

		// mStorage must be set before getDeviceId, localCheck and saveInvokeTime run. Calling
		// recognize before init fails on the null mStorage.
		mStorage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String pkg = context.getPackageName();
		String sig = getSignature(context, pkg);
		debug(" pkg " + pkg + " " + sig);
		sClientId = getDeviceId(context);

		int code = 0;
		// Keys of 26 or more characters start the native engine directly with the key itself and
		// skip the server check. Shorter keys go through the stored or online authorisation and
		// then start the engine with the returned secret.
		if (appKey.length() >= 26) {
			code = initEngine(context, appKey);
			if (code == CCREngine.AUTH_SUCCESS) {
				// The 26th character (index 25) must be a digit giving the report type. Any other
				// character makes Integer.valueOf throw NumberFormatException out of init.
				int type_of_report = Integer.valueOf(appKey.substring(25, 26));
				String vendorId = null;

				if (appKey.length() > 26) {
					// Index 26 is skipped. Everything from index 27 on is passed through
					// parseVendorId before use.
					String id = appKey.substring(27);
					vendorId = parseVendorId(id);
				}
				if (vendorId != null) {
					sVendorId = vendorId;
				}
				reportCheck(context, type_of_report);
			}
			return code;
		}

		// With a valid cached authorisation, the server refresh runs on a background thread and
		// init returns at once. Otherwise the request blocks the calling thread, and any failure
		// there comes back as INTERNET_ERROR.
		code = localCheck(context, sig);
		if (code != AUTH_SUCCESS) {
			code = authAndPostData(context, pkg, appKey, sig);
		} else {
			authAndPostDataInBackground(context, pkg, appKey, sig);
		}
		if (code == CCREngine.AUTH_SUCCESS) {
			code = initEngine(context, mSecret);
		}
		return code;
	}

	void reportCheck(Context context, int type_of_report) {

		switch (type_of_report) {
		case TYPE_REPORT_EVERY_TIME:
			sendReport();
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context);
			break;
		default:
			break;
		}
	}

	void sendReport() {
		new Thread(new Runnable() {
			public void run() {
				try {
					report();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void reportLogAfterYear(Context context) {
		SharedPreferences s = mStorage;
		// Records the first-run time once, so later calls keep the original value.
		long timeToReport = s.getLong("INTSIG-SDK-INSTALL-TIME", -1);
		if (timeToReport == -1) {
			timeToReport = System.currentTimeMillis();
			s.edit().putLong("INTSIG-SDK-INSTALL-TIME", timeToReport).commit();
		}

		long now = System.currentTimeMillis();
		if (now > timeToReport) {
			timeToReport = s.getLong(KEY_TIME_REPORT, -1);
			// 604800000 ms is 7 × 24 × 3600 × 1000, one week. If no report time is stored yet, it
			// reads as -1, so the first check always reports.
			if (now - timeToReport > 604800000) {
				s.edit().putLong(KEY_TIME_REPORT, now).commit();
			} else {
				return;
			}
		} else {
			return;
		}
		sendReport();
	}

	private String report() {
		try {
			String id = sVendorId;
			String pl = "Android" + Build.VERSION.RELEASE;
			String pv = VERSION;
			String p = sSdkName;
			String m = Build.MODEL;
			Locale locale = Locale.getDefault();
			String _lang = locale.toString().toLowerCase();
			_lang = _lang.substring(0, _lang.length() <= 5 ? _lang.length() : 5);

			// Only the response code is read, to complete the request. The body is ignored, and
			// both timeouts are 3 seconds.
			String queryStr = "https://download.intsig.net/app/query_updates2?ID=" + urlencode(sClientId) + "&PL="
					+ urlencode(pl) + "&PV=" + pv + "&P=" + p + "&VE=" + id + "&M=" + urlencode(m) + "&L="
					+ locale.getCountry() + "&LANG=" + _lang;
			URL url = new URL(queryStr);
			// Returns the connection object
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Set the connection timeout value
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(3000);
			// Gets the status code from an HTTP response message
			urlConn.getResponseCode();
			// Disconnect connection
			urlConn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String urlencode(String parameter) {
		try {
			return URLEncoder.encode(parameter, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If the encoding is unavailable, the value is sent unencoded.
		return parameter;
	}

	/**
	 * Detect the border of the card from the specified image data.
	 * 
	 * @param previewData
	 *            The image data
	 * @param width
	 *            The image width
	 * @param height
	 *            The image height
	 * @return The eight coordinates of the card corners, or <em>null</em> if
	 *         no card was detected
	 */
	public int[] detectBorder(byte[] previewData, int width, int height, int x, int y, int w, int h) {
		// Eight ints hold the four corners as x,y pairs. A non-positive native return means no
		// card, and null is returned.
		int[] points = new int[8];
		if (BankCardScan.DetectCard(previewData, width, height, x, y, w, h, points) <= 0) {
			return null;
		}
		return points;
	}

	public ResultData recognize(byte[] mData, int width, int height) {

		BankCardScan.Result result = new BankCardScan.Result();
		long start_time = System.currentTimeMillis();
		int retcode = BankCardScan.RecognizeCardPreview(mData, width, height, result);
		long recog_time = System.currentTimeMillis();
		Log.d("pre params", "preview size:" + mData.length + ",width:" + width + ",height:" + height);
		Log.d("pre time", "time:" + (recog_time - start_time) + ",retcode:" + retcode);
		// A positive native code is success. Any other code is kept in ResultData.getCode() with
		// all card fields left empty.
		if (retcode > 0) {

			saveInvokeTime();
			ResultData ret = new ResultData(result.getCardNumber(), result.getCardType(), result.getCardValidThru(),
					result.getCardHoldername(), result.getBankCardType(), result.cardInsId);
			// Elapsed recognition time in milliseconds, stored as a string.
			ret.setRegtimeString(String.valueOf(recog_time - start_time));
			ret.setCardInsName(result.cardInsName);
			ret.setRotateAngle(result.rotateAngle);
			ret.setCardNumPos(result.getCardNumberOriginalPos());
			return ret;
		} else {
			return new ResultData(retcode);
		}
	}

	/**
	 * Process the card area of the image and return it as an RGB_565 bitmap.
	 * 
	 * @param data
	 *            The image data
	 * @param width
	 *            The image width
	 * @param height
	 *            The image height
	 * @param positions
	 *            The position of card, obtained in <link>detectBorder</link>'s
	 *            result
	 * @param rotateAngle
	 *            The rotate angle of returned bitmap
	 * @return Bitmap The processed bitmap. If the processing failed,
	 *         <em>null</em> will be returned
	 */
	public Bitmap ProcessImage(byte[] data, int width, int height, int[] positions, int rotateAngle) {
		return ProcessImage(data, width, height, positions, rotateAngle, true);
	}

	/**
	 * Process the card area of the image and return it as a bitmap.
	 * 
	 * @param data
	 *            The image data
	 * @param width
	 *            The image width
	 * @param height
	 *            The image height
	 * @param positions
	 *            The position of card, obtained in <link>detectBorder</link>'s
	 *            result
	 * @param rotateAngle
	 *            The rotate angle of returned bitmap
	 * @param toRgb
	 *            Indicate if the returned bitmap is RGB_565 format. If set to
	 *            false, an ARGB_8888 bitmap is returned <br/>
	 *            <br/>
	 * 
	 * 
	 * @return Bitmap The processed bitmap. If the processing failed,
	 *         <em>null</em> will be returned
	 */
	public Bitmap ProcessImage(byte[] data, int width, int height, int[] positions, int rotateAngle, boolean toRgb) {
		BankCardScan.Result result = new BankCardScan.Result();
		// The requested angle travels into the native call through the result object.
		result.rotateAngle = rotateAngle;
		// processedImage is read as ARGB_8888 pixels, 4 bytes each, for newWidth × newHeight.
		// copyPixelsFromBuffer throws if the buffer is shorter.
		if (BankCardScan.ProcessImagePreview(data, width, height, positions, result) >= 0) {
			Bitmap bitmap = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.ARGB_8888);
			ByteBuffer buffer = ByteBuffer.wrap(result.processedImage);
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxx " + result.newWidth + " " + result.newHeight + "  "
					+ result.processedImage.length);
			bitmap.copyPixelsFromBuffer(buffer);
			if (toRgb) {
				Bitmap newbitmap = Bitmap.createBitmap(result.newWidth, result.newHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(newbitmap);
				canvas.drawBitmap(bitmap, 0, 0, null);
				// The intermediate ARGB bitmap is recycled once drawn. The caller owns whichever
				// bitmap is returned.
				bitmap.recycle();
				return newbitmap;
			} else {
				return bitmap;
			}
		}

		return null;
	}

	public static String[] GetInstitution(String cardNum) {
		return BankCardScan.GetInstNameCn(cardNum);
	}

	/**
	 * Release resources for card recognition
	 */
	public void release() {
		BankCardScan.ReleaseMemory();
	}

	String[] copyFile(Context context) {
		// Index 0 and 1 are handed to BankCardScan.InitEngine in the order of srcs. An entry stays
		// null if opening its asset throws.
		String[] ret = new String[2];
		String[] srcs = { "DB1.dat", "DB2.dat" };
		int index = 0;
		for (String file : srcs) {
			InputStream in = null;

			try {

				in = context.getResources().getAssets().open(file);
				// 获取文件的字节数
				long lenth = in.available();
				// 创建byte数组
				byte[] buffer = new byte[1024];
				File outFile = context.getFileStreamPath(file);
				long outLen = outFile.length();
				ret[index++] = outFile.getAbsolutePath();
				// The copy is skipped when the stored file is as long as the asset's available()
				// count. The path is recorded before the copy, so it is returned even if the copy
				// then fails.
				if (outFile.exists() && lenth == outLen) {
					continue;
				}
				FileOutputStream out = new FileOutputStream(outFile);
				int ch = 0;
				while ((ch = in.read(buffer)) != -1) {
					out.write(buffer, 0, ch);
				}
				in.close();
				out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	int localCheck(Context context, String sig) {
		String authInfo = mStorage.getString(KEY_AUTHINFO, null);
		if (authInfo != null) {
			return authCheck(authInfo, sig);
		} else {
			return ERROR_EXPIRED;
		}
	}

	int authCheck(String authInfo, String sig) {
		try {
			JSONObject ret = new JSONObject(authInfo);
			int error = ret.optInt("error");
			String secret = ret.optString("secret");
			long deadline = ret.optLong("deadLine");
			long now = System.currentTimeMillis() / 1000;
			debug("auth server result" + error);
			// mSecret is stored even when the check fails. init passes it to initEngine only after
			// AUTH_SUCCESS.
			mSecret = secret;
			if (error == CCREngine.AUTH_SUCCESS) {
				// The secret holds the signing-certificate MD5 with colons. Removing them and
				// upper-casing matches the 32-character upper-case hex built by stringMD5. A null
				// sig throws here and yields ERROR_INNER.
				String secretSig = secret.replace(":", "").toUpperCase();
				if (!sig.equals(secretSig))
					return CCREngine.ERROR_SIGNATURE;
				// deadLine is in seconds, so now is divided by 1000 before comparing.
				if (now > deadline)
					return CCREngine.ERROR_EXPIRED;
			}
			return error;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ERROR_INNER;
	}

	void authAndPostDataInBackground(final Context context, final String pkg, final String appkey, final String sig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				authAndPostData(context, pkg, appkey, sig);
			}
		}).start();
	}

	int authAndPostData(Context context, String pkg, String appkey, String sig) {
		HttpURLConnection con = null;
		try {
			// The body holds one "name:value" pair per line. times is the semicolon-separated list
			// built by saveInvokeTime.
			String account = "app_id:" + pkg + "\n" + "device_id:" + getDeviceId(context) + "\n" + "app_key:" + appkey
					+ "\n" + "connect_interval:" + 0 + "\n" + "times:" + getInvokeTimes();
			// Create the URL to get all the data
			String accettURL = "https://bcrs.intsig.net/bcr/BCRSDK_Update_Usage_2?" + "app_key=" + appkey + "&"
					+ "app_id=" + pkg + "&" + "connect_interval=" + 0;
			URL url = new URL(accettURL);
			// Returns the connection object
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");

			OutputStream os = con.getOutputStream();
			os.write(account.getBytes());

			// Gets the status code from an HTTP response message
			int response = con.getResponseCode();
			debug("response code " + response);
			if (response == HttpURLConnection.HTTP_OK) {
				String ret = readContent(con.getInputStream());
				// Invoke times are cleared and the response is saved only on HTTP 200, before it
				// is checked. A non-200 answer leaves both untouched.
				clearInvokeTimes();
				saveAuthInfo(ret);
				int error = authCheck(ret, sig);
				return error;
			} else {
				return SERVER_ERROR;
			}
		} catch (UnknownHostException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		return INTERNET_ERROR;
	}

	void saveAuthInfo(String authInfo) {
		mStorage.edit().putString(KEY_AUTHINFO, authInfo).commit();
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	String getInvokeTimes() {
		return mStorage.getString(KEY_INVOKETIMES, "");
	}

	void clearInvokeTimes() {
		mStorage.edit().putString(KEY_INVOKETIMES, "").commit();
	}

	void saveInvokeTime() {
		SharedPreferences s = mStorage;
		String str = s.getString(KEY_INVOKETIMES, "");
		if (!TextUtils.isEmpty(str)) {
			str = str + ";";
		}
		// Appends epoch seconds with ';' between entries, for example "1500000000;1500000042".
		// Only a successful call to recognize adds one.
		str = str + System.currentTimeMillis() / 1000;
		s.edit().putString(KEY_INVOKETIMES, str).commit();
	}

	String getDeviceId(Context context) {
		SharedPreferences s = mStorage;

		String id = s.getString(KEY_DEVICEID, null);
		if (id != null)
			return id;
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		try {
			id = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback order: cached id, telephony id, system serial, ANDROID_ID, then the current
		// time in milliseconds. Whichever is found is stored, so later calls return the same id.
		if (TextUtils.isEmpty(id) || isZeros(id)) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				id = (String) get.invoke(c, "ro.serialno");
			} catch (Exception ignored) {
			}
		}

		if (TextUtils.isEmpty(id)) {
			try {
				ContentResolver cr = context.getContentResolver();
				id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
			} catch (Exception ignored) {
			}
		}

		if (TextUtils.isEmpty(id)) {
			id = String.valueOf(System.currentTimeMillis());
		}
		s.edit().putString(KEY_DEVICEID, id).commit();
		return id;
	}

	/**
	 * Returns true for null or for more than 10 '0' characters anywhere in the string.
	 * "000000000000000" (15 zeros) counts; a 10-zero id does not.
	 */
	boolean isZeros(String id) {
		if (id == null)
			return true;
		char[] buf = id.toCharArray();
		int count = 0;
		for (char c : buf) {
			if (c == '0')
				count++;
		}
		return count > 10;
	}

	private String readContent(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		StringBuffer ret = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			// Every line, including the last, ends with "\n".
			ret.append(line + "\n");
		}
		return ret.toString();
	}

	int initEngine(Context context, String key) {

		debug("CCREngine " + BankCardScan.GetVersion());
		String[] files = copyFile(context);
		int retcode = BankCardScan.InitEngine(context, files[0], files[1], key);
		// Native code 1 means success, and -1, -2 and -3 map to SDK errors. Any other native code
		// is returned unchanged.
		if (retcode == 1) {
			// can continue
			return CCREngine.AUTH_SUCCESS;
		} else if (retcode == -1) {
			return CCREngine.ERROR_APP_KEY;
		} else if (retcode == -2) { // appid and package not match
			return CCREngine.ERROR_APP;
		} else if (retcode == -3) { // APP key expired
			return CCREngine.ERROR_EXPIRED;
		}
		return retcode;
	}

	String getSignature(Context context, String pkgName) {
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			Signature[] sigs = pkgInfo.signatures;
			// Only the first signature is hashed. Any lookup failure returns null.
			if (pkgInfo.signatures.length == 0)
				return null;
			Signature sig = sigs[0];
			return stringMD5(sig.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String stringMD5(byte[] input) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input);
			byte[] result = messageDigest.digest();

			return byteArrayToHex(result);

		} catch (Exception e) {
			return null;
		}

	}

	private static String byteArrayToHex(byte[] in) {
		char[] sb = { 0, 0 };
		StringBuilder out = new StringBuilder();
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		for (byte b : in) {
			// Each byte becomes two upper-case hex digits. For example, byte 0xAF gives 'A' then
			// 'F', so a 16-byte MD5 gives 32 characters.
			sb[0] = hex[(b >> 4) & 0x0F];
			sb[1] = hex[b & 0x0F];
			out.append(sb);
		}
		return out.toString();
	}

	String parseVendorId(String id) {
		char[] cs = new char[id.length()];
		for (int i = 0; i < cs.length; i++) {
			cs[i] = convert(id.charAt(i));
		}
		return new String(cs);
	}

	/**
	 * Rotates ASCII letters by 13 within their case and leaves every other character as it is. 'a'
	 * becomes 'n'; 'z' gives 122 + 13 = 135, then 135 - 122 = 13, then 97 + 13 - 1 = 109, which is
	 * 'm'. Applying it twice gives back the original.
	 */
	char convert(char c) {
		int i = c;
		if (i >= 97 && i <= 122) {
			i += 13;
			if (i > 122) {
				i -= 122;
				i = 97 + i - 1;
			}
		} else if (i >= 65 && i <= 90) {
			i += 13;
			if (i > 90) {
				i -= 90;
				i = 65 + i - 1;
			}
		}
		return (char) (i);
	}

	/**
	 * Holds one recognition outcome. code is 1 for success, otherwise the native return code, in
	 * which case only code is set.
	 */
	public static class ResultData implements Serializable {

		int[] cardNumRect;

		int code;
		String cardNumber;
		int cardType;
		String cardHoldername;
		String cardValidThru;
		public String cardInsId;
		public String cardInsName;
		int bankCardTpe;

		String regtimeString;

		public String getRegtimeString() {

			return regtimeString;
		}

		public void setRegtimeString(String regtimeString) {
			this.regtimeString = regtimeString;
		}

		/**
		 * Private, but still reachable from CCREngine because it is a nested class.
		 */
		private void setRotateAngle(int rotateAngle) {
			this.rotateAngle = rotateAngle;
		}

		private void setCardNumPos(int[] cardNumPos) {
			this.cardNumRect = cardNumPos;
		}

		int rotateAngle;

		public int getRotateAngle() {
			return rotateAngle;
		}

		public int[] getCardNumPos() {
			return cardNumRect;
		}

		public ResultData(int code) {
			super();
			this.code = code;
		}

		/**
		 * Get card number from the detecting <em>Bitmap</em>
		 * 
		 * @return String The card number of this <em>Bitmap</em>
		 */
		public String getCardNumber() {
			return cardNumber;
		}

		/**
		 * Get card holder name from the detecting <em>Bitmap</em>.
		 * 
		 * @return String The card holder name of this <em>Bitmap</em>
		 */
		public String getCardHolderName() {
			return cardHoldername;
		}

		/**
		 * Get card valid thru from the detecting <em>Bitmap</em>.
		 * 
		 * @return String The valid thru date of the <em>Bitmap</em>.
		 */
		public String getCardValidThru() {
			return cardValidThru;
		}

		/**
		 * @deprecated refactored as {@link #getCreditCardType()}.
		 * 
		 * @return
		 */
		@Deprecated
		public int getCardType() {
			return cardType;
		}

		/**
		 * Get Credit card type from the detecting Bitmap.
		 * 
		 * @return The type of card that has been detected. The possible values
		 *         are: {@link #CCR_CARD_TYPE_VISA},
		 *         {@link #CCR_CARD_TYPE_MASTER},{@link #CCR_CARD_TYPE_MAESTRO}
		 *         , {@link #CCR_CARD_TYPE_AMEX},{@link #CCR_CARD_TYPE_DINERS},
		 *         {@link #CCR_CARD_TYPE_DISCOVER},{@link #CCR_CARD_TYPE_JCB},
		 *         {@link #CCR_CARD_TYPE_CHINA_UNIONPAY}
		 */
		public int getCreditCardType() {
			return cardType;
		}

		/**
		 * Get card type (credit card or debit card) from the detecting Bitmap
		 * 
		 * @return The type (credit card or debit card) of card that has been
		 *         detected. The possible values are: {@link #CCR_TYPE_UNKNOWN},
		 *         {@link #CCR_TYPE_CREDIT_CARD},{@link #CCR_TYPE_DEBIT_CARD},{
		 *         {@link #CCR_TYPE_QUASI_CREDIT_CARD}, }
		 */
		public int getBankCardType() {
			return bankCardTpe;
		}

		@Override
		public String toString() {

			return cardType + "\n" + cardNumber + "\n" + cardHoldername + "\n" + cardValidThru;
		}

		public String getCardInsName() {
			return cardInsName;
		}

		/**
		 * Get Card Institution ID.
		 * 
		 * @return The institution ID of the card.
		 */
		public String getCardInsId() {
			return cardInsId;
		}

		void setCardInsName(String insName) {
			this.cardInsName = insName;
		}

		public ResultData(String cardNumber, int cardType, String cardValidThru, String cardHoldername,
				int bankCardType, String cardInsId) {
			this.cardHoldername = cardHoldername;
			this.cardType = cardType;
			this.cardNumber = cardNumber;
			this.cardValidThru = cardValidThru;
			// Success results always carry code 1, whatever positive value the native call
			// returned.
			this.code = 1;
			this.cardInsId = cardInsId;
			this.bankCardTpe = bankCardType;
		}

		public int getCode() {
			return code;
		}

	}

}
