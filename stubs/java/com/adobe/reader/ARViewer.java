// Stand-in for the viewer of the native PDF library (libAdobeReader.so), which cannot be had: it owns
// the one worker thread on which the Java renderer (PageView, on Apache PDFBox) opens and renders pages.
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import is.today.restaurants.utils.concurrent.ThreadUtils;

/**
 * Runs the PDF library's work, in order, on one worker thread.
 */
public class ARViewer {

	private final ExecutorService _worker = Executors.newSingleThreadExecutor(ThreadUtils.getNamedThreadFactory("ARViewer"));

	/** Dots per inch of the display, as the library was told. */
	private double _dpi;

	public ARViewer(Context context, PdfLibrary library) {
		_dpi = context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Stops the worker thread; work posted later is dropped.
	 */
	public void close() {
		_worker.shutdownNow();
	}

	public void postToWorkerThread(Runnable runnable) {
		if (!_worker.isShutdown()) {
			_worker.execute(runnable);
		}
	}

	/**
	 * The Java renderer keeps no page cache, so there is nothing to trim.
	 */
	public void trimCache(ARDocViewManager docViewManager) {
	}

	public void setDPI(double dpi) {
		_dpi = dpi;
	}

	public double getDPI() {
		return _dpi;
	}
}
