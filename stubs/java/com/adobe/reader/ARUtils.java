// Stand-in for the debugging utilities of the native PDF library (libAdobeReader.so), which cannot be had.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Debugging helpers of the PDF library.
 */
public class ARUtils {

	private ARUtils() {
	}

	/**
	 * Writes the bitmap as a PNG to the external storage directory, named by its index, so that a
	 * bitmap dump can be pulled from the device and looked at.
	 */
	public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		final File file = new File(Environment.getExternalStorageDirectory(), "bitmap_" + index + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w("ARUtils", "Cannot save bitmap " + index + " to " + file, e);
		}
	}
}
