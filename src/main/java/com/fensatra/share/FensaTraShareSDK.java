/*
 * Static entry points that hand messages, images and transfer requests to another app through
 * ACTION_VIEW intents on a custom scheme, tagged with the app id given to init. Each public share
 * first calls isAppIn, and if a fixed package is missing it opens a download page through
 * toFensaTraWeb instead. Messages and transfers become a JSON map encrypted by EncryptUtils under
 * the security string. Message images are first compressed into a temp file on a new thread.
 */
package com.fensatra.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FensaTraShareSDK {

	private static final String TAG = "MataShareSDK";
	/**
	 * Passed to startActivityForResult whenever a caller supplies an Activity, so that Activity
	 * can match the result in onActivityResult.
	 */
	public static final int REQUEST_CODE_SHARE_MESSAGE = 6665;
	/**
	 * Width and height bound, 150 each, passed to BitmapUtils.compress for message images.
	 */
	private static final int MAX_IMAGE_WIDTH = 150;
	/**
	 * Size limit passed with it: 100 * 1024 = 102400 bytes.
	 */
	private static final int MAX_FILE_SIZE = 100 * 1024;
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "desc";
	private static final String IMAGE_PATH = "imagePath";
	private static final String ANDROID_URL = "androidBackUrl";
	private static final String IOS_URL = "iOSBackUrl";
	private static final String APP_DOWNLOAD_URL = "appDownloadUrl";
	private static final String IOS_DOWNLOAD_URL = "iOSDownloadUrl";
	/**
	 * Intent extras carrying the caller's app id and the encrypted hex payload.
	 */
	private static final String EXTRA_APP_ID = "app_id";
	private static final String EXTRA_MESSAGE_CONTENT = "msg_content";

	/**
	 * Set only by init; the share paths read its context, app id and key.
	 */
	private static FensaTraShareSDK sInstance;

	private Context mContext;
	private String mAppId;
	private String mSecurity;
	private static String appFensaTraDownloadUrl = "http://www.share-app.example/weixin/download";

	/**
	 * Replaces any earlier instance. Must run before any share call, since isAppIn and
	 * toFensaTraWeb read sInstance.
	 */
	public static synchronized void init(Context context, String appId, String security) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(security)) {
			throw new IllegalArgumentException("app id or security can't be empty.");
		}
		sInstance = new FensaTraShareSDK(context, appId, security);
	}

	private FensaTraShareSDK(Context context, String appId, String security) {
		// Only the application context is kept, so the instance does not hold the caller's
		// Activity.
		mContext = context.getApplicationContext();
		mAppId = appId;
		mSecurity = security;
	}

	public static void shareMessage(String title, String desc, String androidBackUrl, String iosBackUrl,
			String appDownloadUrl, String iOSDownloadUrl) {
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		// Goes through the seven-argument overload, which adds an empty imagePath, so nothing is
		// compressed and the JSON carries an empty path.
		shareMessageForResult(null, title, desc, androidBackUrl, iosBackUrl, appDownloadUrl, iOSDownloadUrl);
	}

	/**
	 * Sends amount "0" with empty order id and description; the JSON is built and encrypted on a
	 * new thread, and with no Activity no result comes back.
	 */
	public static void shareRedTransfer(final String appName, final int gameUserId) {
		if (sInstance == null) {
			throw new UnsupportedOperationException("can't share message before init ShareSDK.");
		}
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// gameUserId travels as its decimal string.
				sInstance.shareRedTransferInternal(null, appName, "" + gameUserId);
			}
		}).start();
	}

	public static void shareBankTransfer(final String appName, final int gameUserId, final int iAmount,
			final String OrderId, final String Desc) {
		if (sInstance == null) {
			throw new UnsupportedOperationException("can't share message before init ShareSDK.");
		}
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				sInstance.shareBankTransferInternal(null, appName, "" + gameUserId, "" + iAmount, OrderId, Desc);
			}
		}).start();
	}

	/**
	 * Passes an empty imagePath into the eight-argument overload, so the worker thread skips
	 * compression.
	 */
	public static void shareMessageForResult(Activity activity, String title, String desc, String androidBackUrl,
			String iosBackUrl, String appDownloadUrl, String iOSDownloadUrl) {
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		shareMessageForResult(activity, title, desc, "", androidBackUrl, iosBackUrl, appDownloadUrl, iOSDownloadUrl);
	}

	/**
	 * Copies the image to one fixed external-storage file and opens the other app on it, with no
	 * JSON and no encryption.
	 */
	public static void shareImage(final Activity activity, final String imagePath) {
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, and the copy runs on that thread.
		final Handler handle = new Handler();
		handle.post(new Runnable() {

			@Override
			public void run() {
				// The same name is used on every call, so each share overwrites the last copy.
				String imageNewPath = Environment.getExternalStorageDirectory() + "/sheare.png";
				if (FileUtils.copy(imagePath, imageNewPath)) {
					Intent intent = sInstance.createShareImageIntent(imageNewPath);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (activity != null) {
						activity.startActivityForResult(intent, REQUEST_CODE_SHARE_MESSAGE);
					} else {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sInstance.mContext.startActivity(intent);
					}
				} else {
					Log.e(TAG, "文件copy失败");
				}

			}
		});

	}

	private Intent createShareImageIntent(String imagePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("fensatra://ee.fensatra.chat.share"));
		intent.putExtra("fensatra.intent.extra.type", "image/*");
		intent.putExtra(EXTRA_APP_ID, mAppId);
		File file = new File(imagePath);
		// The path goes into EXTRA_STREAM as a string and only when it names an existing regular
		// file; otherwise the intent carries just the type and app id.
		if (file != null && file.exists() && file.isFile()) {
			intent.putExtra(Intent.EXTRA_STREAM, imagePath);
		}
		return intent;
	}

	/**
	 * share message with string imagePath
	 */
	public static void shareMessage(String title, String desc, String imagePath, String url, String iosBackUrl,
			String appDownloadUrl, String iOSDownloadUrl) {
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		shareMessageForResult(null, title, desc, imagePath, url, iosBackUrl, appDownloadUrl, iOSDownloadUrl);
	}

	/**
	 * share message with bitmap
	 */
	public static void shareMessage(String title, String desc, Bitmap bitmap, String url, String iosBackUrl,
			String appDownloadUrl, String iOSDownloadUrl) {
		if (!isAppIn()){
			toFensaTraWeb();
			return;
		}
		shareMessageForResult(null, title, desc, bitmap, url, iosBackUrl, appDownloadUrl, iOSDownloadUrl);
	}

	/**
	 * Saves the Bitmap to a fresh temp file on the caller's thread, with 80 as saveBitmap's third
	 * argument, then passes createNewFile false so that temp file is deleted once a compressed
	 * copy exists. A null path means external storage is not mounted, and the share is dropped.
	 */
	private static void shareMessageForResult(Activity activity, String title, String desc, Bitmap bitmap, String url,
			String iosBackUrl, String appDownloadUrl, String iOSDownloadUrl) {
		String filePath = sInstance.generateRandomFile();
		if (TextUtils.isEmpty(filePath)) {
			Log.e(TAG, "No SDCard!!!");
			return;
		}
		boolean success = true;
		try {
			BitmapUtils.saveBitmap(bitmap, filePath, 80);
		} catch (IOException e) {// IO 异常
			e.printStackTrace();
			success = false;
		}
		if (success) {
			shareMessageForResultInternal(activity, title, desc, filePath, url, iosBackUrl, appDownloadUrl,
					iOSDownloadUrl, false);
		}
	}

	/**
	 * Share Message with Local Image
	 * 
	 * @param activity
	 *            The Activity where you want to get callback
	 * @param imagePath
	 *            The image is compressed to at most width:150 height:150
	 */
	public static void shareMessageForResult(final Activity activity, final String title, final String desc,
			final String imagePath, final String androidBackUrl, final String iosBackUrl,
			final String appDownloadUrl, final String iOSDownloadUrl) {
		if (!isAppIn()) {
			toFensaTraWeb();
			return;
		}
		shareMessageForResultInternal(activity, title, desc, imagePath, androidBackUrl, iosBackUrl, appDownloadUrl,
				iOSDownloadUrl, true);
	}

	/**
	 * createNewFile says whether imagePath belongs to the caller: when false it is an SDK temp
	 * file, deleted after a successful compress.
	 */
	private static void shareMessageForResultInternal(final Activity activity, final String title, final String desc,
			final String imagePath, final String androidBackUrl, final String iosBackUrl,
			final String appDownloadUrl, final String iOSDownloadUrl, final boolean createNewFile) {
		if (sInstance == null) {
			throw new UnsupportedOperationException("can't share message before init ShareSDK.");
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// An empty imagePath stays empty, so text-only shares send "" as the JSON
				// imagePath.
				String filePath = "";
				if (!TextUtils.isEmpty(imagePath)) {
					filePath = sInstance.generateRandomFile();
					boolean success = BitmapUtils.compress(imagePath, filePath, MAX_IMAGE_WIDTH, MAX_IMAGE_WIDTH,
							MAX_FILE_SIZE, false);
					if (success) {
						if (!createNewFile) {
							FileUtils.delete(imagePath);
						}
					} else {
						// If compression fails, the original file is sent as is and not deleted.
						filePath = imagePath;
					}
				}
				sInstance.shareMessageInternal(activity, title, desc, filePath, androidBackUrl, iosBackUrl,
						appDownloadUrl, iOSDownloadUrl);
			}
		}).start();
	}

	/**
	 * Serializes the seven fields as JSON, encrypts them under the security string and launches
	 * the share; any failure, such as a key of the wrong length, is only printed and no share
	 * starts.
	 */
	private void shareMessageInternal(Activity activity, String title, String desc, String imagePath,
			String androidBackUrl, String iosBackUrl, String appDownloadUrl, String iOSDownloadUrl) {
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put(TITLE, title);
		jsonMap.put(DESCRIPTION, desc);
		jsonMap.put(IMAGE_PATH, imagePath);
		jsonMap.put(ANDROID_URL, androidBackUrl);
		jsonMap.put(IOS_URL, iosBackUrl);
		jsonMap.put(APP_DOWNLOAD_URL, appDownloadUrl);
		jsonMap.put(IOS_DOWNLOAD_URL, iOSDownloadUrl);
		JSONObject jsonObj = new JSONObject(jsonMap);
		String jsonStr = jsonObj.toString();
		Log.d(TAG, "message: " + jsonStr);
		try {
			String securityStr = EncryptUtils.encrypt(jsonStr, mSecurity);
			startShareActivity(activity, securityStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shareRedTransferInternal(Activity activity, String appName, String gameUserId) {
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("appName", appName);
		jsonMap.put("gameUserId", gameUserId);
		jsonMap.put("Amount", "0");
		jsonMap.put("OrderId", "");
		jsonMap.put("Desc", "");
		JSONObject jsonObj = new JSONObject(jsonMap);
		String jsonStr = jsonObj.toString();
		Log.d(TAG, "message: " + jsonStr);
		try {
			String securityStr = EncryptUtils.encrypt(jsonStr, mSecurity);
			startShareRedTransferActivity(activity, securityStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With an Activity the result comes back to it under REQUEST_CODE_SHARE_MESSAGE.
	 */
	private void startShareRedTransferActivity(Activity activity, String finalMessage) {
		Intent intent = createShareRedTransferIntent(finalMessage);
		if (activity != null) {
			activity.startActivityForResult(intent, REQUEST_CODE_SHARE_MESSAGE);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private Intent createShareRedTransferIntent(String jsonMessage) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("fensatra://ee.fensatra.chat.share"));
		intent.putExtra("fensatra.intent.extra.type", "transfer/*");
		intent.putExtra(EXTRA_APP_ID, mAppId);
		intent.putExtra(EXTRA_MESSAGE_CONTENT, jsonMessage);
		return intent;
	}

	/**
	 * Bank transfers also use startShareRedTransferActivity, so they differ from red transfers
	 * only in payload values.
	 */
	private void shareBankTransferInternal(Activity activity, String appName, String gameUserId, String Amount,
			String OrderId, String Desc) {
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("appName", appName);
		jsonMap.put("gameUserId", gameUserId);
		jsonMap.put("Amount", Amount);
		jsonMap.put("OrderId", OrderId);
		jsonMap.put("Desc", Desc);
		JSONObject jsonObj = new JSONObject(jsonMap);
		String jsonStr = jsonObj.toString();
		Log.d(TAG, "message: " + jsonStr);
		try {
			String securityStr = EncryptUtils.encrypt(jsonStr, mSecurity);
			startShareRedTransferActivity(activity, securityStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startShareActivity(Activity activity, String finalMessage) {
		Intent intent = createShareIntent(finalMessage);
		if (activity != null) {
			activity.startActivityForResult(intent, REQUEST_CODE_SHARE_MESSAGE);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private Intent createShareIntent(String finalMessage) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("fensatra://ee.fensatra.chat.share"));
		intent.putExtra(EXTRA_APP_ID, mAppId);
		intent.putExtra(EXTRA_MESSAGE_CONTENT, finalMessage);
		return intent;
	}

	/**
	 * Returns an unused path under external storage's tmp/<package> directory, or null when
	 * storage is not mounted; only the path is chosen, and the file appears when something writes
	 * to it.
	 */
	private String generateRandomFile() {
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = Environment.getExternalStorageDirectory();
		}
		if (file == null) {
			return null;
		}
		File absPathFile = new File(file, "tmp/" + mContext.getPackageName());
		if (!absPathFile.exists()) {
			absPathFile.mkdirs();
		}
		// i stays 0, so a name taken within the same millisecond is retried until
		// currentTimeMillis moves on, giving <millis>_0.
		int i = 0;
		File resultFile;
		do {
			resultFile = new File(absPathFile, System.currentTimeMillis() + "_" + i);
		} while (resultFile.exists());
		return resultFile.getAbsolutePath();
	}

	/**
	 * True when getApplicationInfo finds the fixed package, including one uninstalled with its
	 * data kept; any exception, such as NameNotFoundException, counts as not installed.
	 */
	private static boolean isAppIn() {
		try {
			sInstance.mContext.getPackageManager().getApplicationInfo("com.jiuchat.cc",
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens appFensaTraDownloadUrl with ACTION_VIEW, usually in a browser.
	 */
	private static void toFensaTraWeb() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(appFensaTraDownloadUrl));
		// mContext is the application context, so a new task is needed
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sInstance.mContext.startActivity(intent);

	}

}
