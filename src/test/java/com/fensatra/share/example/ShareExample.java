/*
 * Runs each kind of SDK share once, in order, against a Robolectric application with mounted
 * external storage and an installed chat package, and prints what each share started. Every share
 * is followed by a print call that polls for its intent, so the shares run one after another. The
 * same red bitmap is saved as a PNG file for the image-file shares and passed directly for the
 * bitmap share. The last share runs after the package is removed, to show the download-page
 * fallback.
 */
package com.fensatra.share.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.fensatra.share.FensaTraShareSDK;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example caller of the SDK, played under Robolectric: run with {@code mvn -B test -Dtest=ShareExample}.
 * Robolectric's package manager stands in for the chat app; each started intent is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareExample {

	private static final String CHAT_APP = "com.jiuchat.cc";

	@Test
	public void shareEverything() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		PackageInfo chatApp = new PackageInfo();
		chatApp.packageName = CHAT_APP;
		shadowOf(app.getPackageManager()).installPackage(chatApp);

		// Initialised with the activity rather than the application, and only once for the whole
		// sequence.
		FensaTraShareSDK.init(activity, "example-app", "0123456789abcdef");

		FensaTraShareSDK.shareMessage("Hello", "A text message", "back://android", "back://ios", "dl://android",
				"dl://ios");
		print("text message", app);

		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File image = new File(storage, "example.png");
		FileOutputStream out = new FileOutputStream(image);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FensaTraShareSDK.shareMessage("Photo", "A message with an image file", image.getPath(), "back://android",
				"back://ios", "dl://android", "dl://ios");
		print("message with image file", app);

		FensaTraShareSDK.shareMessage("Bitmap", "A message with a Bitmap", bitmap, "back://android", "back://ios",
				"dl://android", "dl://ios");
		print("message with Bitmap", app);

		// shareImage goes through the main looper, so the looper is idled before printing.
		FensaTraShareSDK.shareImage(activity, image.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		print("shareImage", app);

		FensaTraShareSDK.shareRedTransfer("Example Game", 7);
		print("red transfer", app);

		FensaTraShareSDK.shareBankTransfer("Example Game", 7, 500, "order-1", "500 gems");
		print("bank transfer", app);

		// With the package gone, the share is expected to open the download page instead of the
		// share URI.
		shadowOf(app.getPackageManager()).removePackage(CHAT_APP);
		FensaTraShareSDK.shareMessage("Hello", "Chat app missing", "back://android", "back://ios", "dl://android",
				"dl://ios");
		print("chat app missing", app);
	}

	/** Waits for the intent that the share started on its own thread, and prints it. */
	private static void print(String share, Application app) throws InterruptedException {
		Intent intent = null;
		// Polls up to 500 times with a 10 ms sleep each, about five seconds, and sleeps once more
		// even after a hit; if nothing appears, only the share name and a notice are printed.
		for (int i = 0; i < 500 && intent == null; i++) {
			intent = shadowOf(app).getNextStartedActivity();
			Thread.sleep(10);
		}
		System.out.println("== " + share);
		if (intent == null) {
			System.out.println("   nothing started");
			return;
		}
		System.out.println("   action:      " + intent.getAction());
		System.out.println("   data:        " + intent.getDataString());
		// Extras that a share doesn't set print as null, because getStringExtra returns null for
		// them and string concatenation writes that as null.
		System.out.println("   app_id:      " + intent.getStringExtra("app_id"));
		System.out.println("   type:        " + intent.getStringExtra("fensatra.intent.extra.type"));
		System.out.println("   EXTRA_STREAM: " + intent.getStringExtra(Intent.EXTRA_STREAM));
		System.out.println("   msg_content: " + intent.getStringExtra("msg_content"));
	}

}
