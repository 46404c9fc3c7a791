// Stand-in for the sink interface of the native PDF library (libAdobeReader.so), which cannot be had.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Told by a PdfDocument when a requested page bitmap is ready. Status 0 means success; 5 is a
 * timeout, 6 an interruption, 7 out of memory, any other non-zero value a failure.
 */
public interface IPdfDocumentAdviseSink {
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
