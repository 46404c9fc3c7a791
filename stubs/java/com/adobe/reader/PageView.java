// Stand-in for the page view of the native PDF library (libAdobeReader.so), which cannot be had: it
// opens the document and renders the requested part of a page with Apache PDFBox, on the viewer's
// worker thread. PDFBox draws through java.awt, so it runs on a (headless) JVM, not on a device.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import is.today.restaurants.pdf.PdfPageBitmapRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders the pages of one PdfDocument. Each request ends in one
 * {@link PdfDocument#onPageBitmapReady} call, unless it was cancelled or the document closed first.
 */
public class PageView {

	public static final int STATUS_OK = 0;
	/** The file cannot be read as a PDF, or the page does not exist. */
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_OUT_OF_MEMORY = 7;

	private final PdfDocument _pdfDocument;

	/** Opened on the worker thread by the first request; guarded by this. */
	private PDDocument _document = null;
	private PDFRenderer _renderer = null;

	/** Numbers the requests; a cancel or close moves it on, so the request in flight stays silent. */
	private final AtomicInteger _requestId = new AtomicInteger();

	public PageView(PdfDocument pdfDocument) {
		_pdfDocument = pdfDocument;
	}

	/**
	 * Opens the document, marks it opened and renders the first request.
	 */
	public void openDocument(final PdfPageBitmapRequest request) {
		final int requestId = _requestId.incrementAndGet();
		_pdfDocument.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (open()) {
					_pdfDocument.onOpened();
				}
				render(request, requestId);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request) {
		final int requestId = _requestId.incrementAndGet();
		_pdfDocument.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				render(request, requestId);
			}
		});
	}

	public void cancelGetPageBitmap() {
		_requestId.incrementAndGet();
	}

	/**
	 * Closes the document once the work posted before has run.
	 */
	public void closeDocument() {
		_requestId.incrementAndGet();
		_pdfDocument.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				closeDocumentInternal();
			}
		});
	}

	/**
	 * Closes the document at once.
	 */
	public synchronized void closeDocumentInternal() {
		_requestId.incrementAndGet();
		if (_document != null) {
			try {
				_document.close();
			} catch (IOException ignored) {
				// Nothing is left to release.
			}
			_document = null;
			_renderer = null;
		}
	}

	private synchronized boolean open() {
		if (_document == null) {
			try {
				_document = PDDocument.load(new File(_pdfDocument.getFilePath()));
				_renderer = new PDFRenderer(_document);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders request.srcRect of the page at request.zoomLevel pixels per declared unit. The
	 * declared size is the page's crop box in points unless the request gives one.
	 */
	private void render(PdfPageBitmapRequest request, int requestId) {
		if (_requestId.get() != requestId) {
			return;
		}
		int status = STATUS_OK;
		Bitmap bitmap = null;
		Rect cropBox = null;
		synchronized (this) {
			if (_document == null || request.pageNum < 0 || request.pageNum >= _document.getNumberOfPages()) {
				status = STATUS_FAILED;
			} else {
				try {
					final PDRectangle box = _document.getPage(request.pageNum).getCropBox();
					cropBox = new Rect(Math.round(box.getLowerLeftX()), Math.round(box.getLowerLeftY()),
							Math.round(box.getUpperRightX()), Math.round(box.getUpperRightY()));
					double scale = request.zoomLevel;
					if (request.declaredSize != null && request.declaredSize.width > 0) {
						scale = scale * request.declaredSize.width / box.getWidth();
					}
					final Rect srcRect = request.srcRect != null ? request.srcRect
							: new Rect(0, 0, (int) Math.round(box.getWidth() * scale), (int) Math.round(box.getHeight() * scale));
					if (srcRect.isEmpty()) {
						status = STATUS_FAILED;
					} else {
						bitmap = renderToBitmap(request.pageNum, (float) scale, srcRect);
					}
				} catch (IOException e) {
					status = STATUS_FAILED;
				} catch (OutOfMemoryError e) {
					status = STATUS_OUT_OF_MEMORY;
				}
			}
		}
		if (_requestId.get() == requestId) {
			_pdfDocument.onPageBitmapReady(status, request.pageNum, bitmap, cropBox);
		}
	}

	private Bitmap renderToBitmap(int pageNum, float scale, Rect srcRect) throws IOException {
		final int width = srcRect.width();
		final int height = srcRect.height();
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = image.createGraphics();
		try {
			// Pages are paper: what the page leaves unpainted is white.
			graphics.setBackground(Color.WHITE);
			graphics.clearRect(0, 0, width, height);
			graphics.translate(-srcRect.left, -srcRect.top);
			_renderer.renderPageToGraphics(pageNum, graphics, scale);
		} finally {
			graphics.dispose();
		}
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// Mutable, because the app's bitmap pool takes only mutable bitmaps back.
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
