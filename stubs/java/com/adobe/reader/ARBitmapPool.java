// Stand-in for the bitmap pool of the native PDF library (libAdobeReader.so), which cannot be had. The
// Java renderer makes a fresh bitmap per page, so this only hands its calls on to the app's BitmapPool.
package com.adobe.reader;

import is.today.restaurants.image.BitmapPool;

/**
 * The PDF library's view of the app's bitmap pool.
 */
public class ARBitmapPool {

	/** May be null when the static injection of ARApp has not run. */
	private final BitmapPool _bitmapPool;

	public ARBitmapPool(BitmapPool bitmapPool) {
		_bitmapPool = bitmapPool;
	}

	/**
	 * A new document is about to render. The Java renderer keeps no per-document bitmaps, so there
	 * is nothing to reset.
	 */
	public void onNewPDFDocument() {
	}

	/**
	 * Drains the bitmaps the app's pool retains, as the library closes.
	 */
	public void clear() {
		if (_bitmapPool != null) {
			_bitmapPool.drain();
		}
	}

	/**
	 * Releases the bitmap memory held for rendering once the PDF documents are released.
	 */
	public void releaseResource() {
		if (_bitmapPool != null) {
			_bitmapPool.releaseResources(false);
		}
	}
}
