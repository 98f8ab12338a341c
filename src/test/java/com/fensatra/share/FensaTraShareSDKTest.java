/*
 * Drives FensaTraShareSDK under Robolectric with mounted external storage and an installed chat
 * package, then inspects the intents that each share starts. Message and transfer shares are read
 * back by decrypting the msg_content extra with the same secret and parsing it as JSON. Helpers
 * poll for started activities because shares may start them from another thread, while the image
 * share needs the main looper idled instead. setUp runs init before every test, so state changed
 * by one test, such as the cleared instance, is reset before the next.
 */
package com.fensatra.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the size and dimension
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FensaTraShareSDKTest {

	/**
	 * Package that setUp installs so the chat app looks present; the fallback test removes it
	 * again.
	 */
	static final String CHAT_APP = "com.jiuchat.cc";
	/**
	 * Serves both as the init secret and as the AES key in decrypt; its 16 bytes make it an
	 * AES-128 key.
	 */
	static final String SECURITY = "0123456789abcdef";
	static final String SHARE_URI = "fensatra://ee.fensatra.chat.share";
	/**
	 * Page the fallback intent must open when the chat package is absent.
	 */
	static final String DOWNLOAD_URL = "http://www.share-app.example/weixin/download";

	private Application app;
	private File storage;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The bitmap share is expected to need mounted storage;
		// bitmapIsSavedCompressedAndTempDeleted unmounts it to check the other case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		PackageInfo chatApp = new PackageInfo();
		chatApp.packageName = CHAT_APP;
		// With the package installed, shares must go to the share URI rather than the download
		// page.
		shadowOf(app.getPackageManager()).installPackage(chatApp);
		// Runs before each test, which also restores the instance that transferBeforeInitIsRefused
		// clears.
		FensaTraShareSDK.init(app, "app-42", SECURITY);
	}

	@Test
	public void initRejectsEmptyAppIdOrSecurity() {
		// Each pair has one empty or null value, and init must throw for all three; the empty
		// catch lets the loop move on to the next pair.
		for (String[] args : new String[][] { { "", SECURITY }, { "app-42", "" }, { null, SECURITY } }) {
			try {
				FensaTraShareSDK.init(app, args[0], args[1]);
				fail("accepted " + args[0] + "/" + args[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void textMessageOnNewTaskCarriesEncryptedJson() throws Exception {
		FensaTraShareSDK.shareMessage("Hi", "Desc", "back://a", "back://i", "dl://a", "dl://i");
		Intent intent = nextStarted();
		assertShareIntent(intent);
		// The share has no activity to start from, so its intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		JSONObject json = content(intent);
		// Exactly seven keys: a text-only message still sends imagePath, as an empty string.
		assertEquals(7, json.length());
		assertEquals("Hi", json.getString("title"));
		assertEquals("Desc", json.getString("desc"));
		assertEquals("", json.getString("imagePath"));
		assertEquals("back://a", json.getString("androidBackUrl"));
		assertEquals("back://i", json.getString("iOSBackUrl"));
		assertEquals("dl://a", json.getString("appDownloadUrl"));
		assertEquals("dl://i", json.getString("iOSDownloadUrl"));
	}

	@Test
	public void textMessageForResultStartsFromActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FensaTraShareSDK.shareMessageForResult(activity, "Hi", "Desc", "a", "i", "da", "di");
		// Besides fetching the intent, nextStartedForResult asserts the share request code.
		Intent intent = nextStartedForResult(activity);
		assertShareIntent(intent);
		assertEquals("Hi", content(intent).getString("title"));
	}

	@Test
	public void localImageIsSharedCompressedAndKept() throws Exception {
		File original = new File(storage, "photo.png");
		writeImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), original);
		// A 400 by 300 PNG must come back as a new file of at most 150 by 150 pixels and 100 KiB,
		// and the caller's original must be left in place.
		FensaTraShareSDK.shareMessage("Hi", "Desc", original.getPath(), "a", "i", "da", "di");
		File shared = new File(content(nextStarted()).getString("imagePath"));
		assertCompressed(shared);
		assertTrue(original.exists());

		File notImage = new File(storage, "notes.txt");
		writeBytes(notImage, "not an image".getBytes());
		FensaTraShareSDK.shareMessage("Hi", "Desc", notImage.getPath(), "a", "i", "da", "di");
		// A file that doesn't decode as an image is passed on by its own path and is not copied.
		assertEquals(notImage.getPath(), content(nextStarted()).getString("imagePath"));
	}

	@Test
	public void bitmapIsSavedCompressedAndTempDeleted() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FensaTraShareSDK.shareMessage("Hi", "Desc", bitmap, "a", "i", "da", "di");
		File shared = new File(content(nextStarted()).getString("imagePath"));
		assertCompressed(shared);
		// Only the compressed file may remain in the tmp folder, so the intermediate file written
		// for the bitmap must have been deleted.
		assertEquals(1, shared.getParentFile().list().length);

		// With storage unmounted the share must start nothing; the fixed sleep gives its thread
		// time to run before the check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FensaTraShareSDK.shareMessage("Hi", "Desc", bitmap, "a", "i", "da", "di");
		Thread.sleep(200);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void imageIsCopiedAndSharedAsStream() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File image = new File(storage, "photo.png");
		writeBytes(image, new byte[] { 1, 2, 3 });
		FensaTraShareSDK.shareImage(activity, image.getPath());
		// shareImage is expected to start its activity through the main looper, so the looper is
		// idled instead of polled.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Fixed name in the storage root where the copy is expected; a length of 3 shows that the
		// three source bytes were copied whole.
		String copy = new File(storage, "sheare.png").getPath();
		assertEquals(SHARE_URI, intent.getDataString());
		assertEquals("image/*", intent.getStringExtra("fensatra.intent.extra.type"));
		assertEquals("app-42", intent.getStringExtra("app_id"));
		assertEquals(copy, intent.getStringExtra(Intent.EXTRA_STREAM));
		assertEquals(3, new File(copy).length());

		// A source file that doesn't exist must start nothing.
		FensaTraShareSDK.shareImage(activity, new File(storage, "missing.png").getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void redTransferSendsZeroAmount() throws Exception {
		// A red transfer takes no amount, order or description: it must send Amount as the string
		// 0 and OrderId and Desc as empty strings.
		FensaTraShareSDK.shareRedTransfer("Game", 7);
		Intent intent = nextStarted();
		assertEquals("transfer/*", intent.getStringExtra("fensatra.intent.extra.type"));
		assertShareIntent(intent);
		JSONObject json = content(intent);
		assertEquals("Game", json.getString("appName"));
		assertEquals("7", json.getString("gameUserId"));
		assertEquals("0", json.getString("Amount"));
		assertEquals("", json.getString("OrderId"));
		assertEquals("", json.getString("Desc"));
	}

	@Test
	public void bankTransferSendsGivenOrder() throws Exception {
		FensaTraShareSDK.shareBankTransfer("Game", 7, 500, "order-1", "gems");
		Intent intent = nextStarted();
		assertEquals("transfer/*", intent.getStringExtra("fensatra.intent.extra.type"));
		JSONObject json = content(intent);
		assertEquals("500", json.getString("Amount"));
		assertEquals("order-1", json.getString("OrderId"));
		assertEquals("gems", json.getString("Desc"));
	}

	@Test
	public void transferBeforeInitIsRefused() throws Exception {
		// Clears the private static singleton by reflection to act as if init never ran; both
		// transfer shares must then throw instead of starting anything.
		Field instance = FensaTraShareSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			FensaTraShareSDK.shareRedTransfer("Game", 7);
			fail("red transfer before init");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			FensaTraShareSDK.shareBankTransfer("Game", 7, 1, "o", "d");
			fail("bank transfer before init");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void everyShareOpensDownloadPageWithoutChatApp() throws Exception {
		// Removing the package makes the chat app look absent for all eight share kinds below.
		shadowOf(app.getPackageManager()).removePackage(CHAT_APP);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Runnable[] shares = { () -> FensaTraShareSDK.shareMessage("t", "d", "a", "i", "da", "di"),
				() -> FensaTraShareSDK.shareMessageForResult(activity, "t", "d", "a", "i", "da", "di"),
				() -> FensaTraShareSDK.shareMessage("t", "d", "/x.png", "a", "i", "da", "di"),
				() -> FensaTraShareSDK.shareMessageForResult(activity, "t", "d", "/x.png", "a", "i", "da", "di"),
				() -> FensaTraShareSDK.shareMessage("t", "d", bitmap, "a", "i", "da", "di"),
				() -> FensaTraShareSDK.shareImage(activity, "/x.png"),
				() -> FensaTraShareSDK.shareRedTransfer("Game", 7),
				() -> FensaTraShareSDK.shareBankTransfer("Game", 7, 1, "o", "d") };
		for (Runnable share : shares) {
			share.run();
			// Read without polling, so each fallback intent must already be started when the share
			// call returns.
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(DOWNLOAD_URL, intent.getDataString());
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}

	private void assertShareIntent(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(SHARE_URI, intent.getDataString());
		assertEquals("app-42", intent.getStringExtra("app_id"));
	}

	/**
	 * Expected result of the compressing shares: a file in tmp/<package name> under external
	 * storage, at most 102400 bytes, decoding to between 1 and 150 pixels on each side. Only the
	 * bounds are decoded, not the pixels.
	 */
	private static void assertCompressed(File file) {
		assertTrue(file.getPath(), file.isFile());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tmp/"
				+ RuntimeEnvironment.getApplication().getPackageName()), file.getParentFile());
		assertTrue(file.length() <= 100 * 1024);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		assertTrue(options.outWidth > 0 && options.outWidth <= 150);
		assertTrue(options.outHeight > 0 && options.outHeight <= 150);
	}

	private Intent nextStarted() throws Exception {
		return waitFor(() -> shadowOf(app).getNextStartedActivity());
	}

	private static Intent nextStartedForResult(final Activity activity) throws Exception {
		// Returns null until a for-result start appears, so that waitFor keeps polling.
		return waitFor(() -> {
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity)
					.getNextStartedActivityForResult();
			if (started == null) {
				return null;
			}
			assertEquals(FensaTraShareSDK.REQUEST_CODE_SHARE_MESSAGE, started.requestCode);
			return started.intent;
		});
	}

	/** The shares start their activity from a thread of their own. */
	private static Intent waitFor(Callable<Intent> started) throws Exception {
		// Up to 500 polls 10 ms apart, about five seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			Intent intent = started.call();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started");
	}

	static JSONObject content(Intent intent) throws Exception {
		// The JSON payload travels encrypted in the msg_content extra under the same secret that
		// setUp passed to init.
		return new JSONObject(decrypt(intent.getStringExtra("msg_content"), SECURITY));
	}

	/** Undoes EncryptUtils.encrypt: ciphertext then IV, in hex, with 1 to 16 counting pad bytes. */
	static String decrypt(String hex, String secret) throws Exception {
		// Two hex digits make one byte; the last 16 bytes are the IV and the rest is ciphertext.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		// NoPadding keeps the pad bytes in the output so they can be checked here.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(), "AES"), new IvParameterSpec(data,
				data.length - 16, 16));
		byte[] plain = cipher.doFinal(data, 0, data.length - 16);
		// The last byte holds the pad length minus one: 5 bytes of text get 11 pad bytes numbered
		// 0 to 10, so the last byte is 10 and pad is 11; a full 16-byte block gets 16 pad bytes.
		int pad = plain[plain.length - 1] + 1;
		for (int i = 0; i < pad; i++) {
			// Each pad byte must equal its own index within the pad.
			assertEquals(i, plain[plain.length - pad + i]);
		}
		return new String(plain, 0, plain.length - pad);
	}

	private static void writeImage(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void writeBytes(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

}
