package com.fensatra.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and shrinks the images that go with a shared message, as JPEG files.
 */
public class BitmapUtils {

	private static final int QUALITY_START = 90;
	private static final int QUALITY_STEP = 10;

	/**
	 * Writes the bitmap to path as a JPEG at the given quality; I/O failures are thrown.
	 */
	public static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("can't write bitmap to " + path);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Decodes src, scales it down with its ratio kept to fit maxWidth x maxHeight, and writes it to
	 * dst as a JPEG of at most maxSize bytes, lowering the quality until it fits. Returns false when
	 * src can't be decoded or the image can't be made that small. deleteSrc deletes src once dst is
	 * written.
	 */
	public static boolean compress(String src, String dst, int maxWidth, int maxHeight, int maxSize,
			boolean deleteSrc) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		// Decodes at the largest power-of-two reduction that still covers the target size.
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			return false;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight
				/ bitmap.getHeight()));
		int width = Math.max(1, Math.min(maxWidth, Math.round(bitmap.getWidth() * scale)));
		int height = Math.max(1, Math.min(maxHeight, Math.round(bitmap.getHeight() * scale)));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int quality = QUALITY_START; quality > 0; quality -= QUALITY_STEP) {
			bytes.reset();
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
			if (bytes.size() <= maxSize) {
				try {
					FileOutputStream out = new FileOutputStream(dst);
					try {
						bytes.writeTo(out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				if (deleteSrc) {
					FileUtils.delete(src);
				}
				return true;
			}
		}
		return false;
	}

}
