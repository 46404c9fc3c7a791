package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import is.today.restaurants.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java-side PdfDocument, wrapping its PageView, reference count
 * and the sinks notified when a page bitmap is ready.
 */
public class PdfDocument {
	
	private final PageView _pageView;

	private final PdfLibrary _pdfLibrary;
	
	private final String _filePath; 
	/**
	 * Holders are counted through newPdfDocument and onGetPageBitmap, and the library closes the
	 * document once the count reaches zero.
	 */
	private int _refCount = 0;

	// _sinkList is synchronized with 'this' intrinsic lock.
	private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
	
	// getPageBitmap() and cancelGetPageBitmap() may be called on different threads,
	// so the pending flag is kept atomic.
	private AtomicBoolean _renderPending = new AtomicBoolean(false);
	
	// _opened may be set in a worker thread and read in another thread.
	private volatile boolean _opened = false;
	
	public PdfDocument(PdfLibrary library, String filePath) {
		_pdfLibrary = library;
		_filePath = filePath;
		_pageView = new PageView(this);
	}

	public synchronized void AddRef() {
		this._refCount++;
	}
	
	/**
	 * Returns the count after decrementing. It throws rather than go negative, so each Release
	 * must pair with an earlier AddRef.
	 */
	public synchronized int Release() {
		
		if (_refCount <= 0) {
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}
		
		_refCount--;
		
		return _refCount;
	}
	
	public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
		// Null and duplicate sinks are ignored, so each sink is notified at most once per bitmap.
		if (sink != null && !_sinkList.contains(sink)) {
			this._sinkList.add(sink);
		}
	}
	
	public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && _sinkList.contains(sink)) {
			this._sinkList.remove(sink);
		}
	}
	
	public boolean open() {
		return true;
	}

	/**
	 * Check whether the document has been opened.
	 */
	public synchronized boolean isOpened() {
		return _opened;
	}
	
	/**
	 * Close the current opened document.
	 */
	public void close() {
		// The flags are cleared under the lock before the page view is told to close.
		synchronized (this) {
			_renderPending.set(false);
			_opened = false;
		}
		_pageView.closeDocument();
	}
	
	public void postToWorkerThread(Runnable r) {
		if (_pdfLibrary != null) {
			_pdfLibrary.postToWorkerThread(r);
		}
		else {
			throw new IllegalStateException("_pdfLibrary is null");
		}
	}

	/**
	 * Close the current opened document.
	 */
	void closeInternal() {
		synchronized (this) {	
			_renderPending.set(false);
			_opened = false;
		}
		_pageView.closeDocumentInternal();
	}
	
	public String getFilePath() {
		return _filePath;
	}

	public void getPageBitmap(PdfPageBitmapRequest destRequest) {
			
		// Only one render may be in flight. A second call before onPageBitmapReady or
		// cancelGetPageBitmap throws.
		if (!_renderPending.compareAndSet(false, true)) {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}
		
		// The library makes this the current document and takes a reference on it before rendering
		// starts.
		_pdfLibrary.onGetPageBitmap(this);
				
		// The first request opens the document and passes the request along; later requests render
		// directly.
		if (!_opened) {
			_pageView.openDocument(destRequest);
		}
		else {
			_pageView.getPageBitmap(destRequest);
		}
	}
	
	public void cancelGetPageBitmap() {
		// The page view is cancelled only when a render was pending, so repeated cancels do
		// nothing.
		if (_renderPending.getAndSet(false)) {
			_pageView.cancelGetPageBitmap();
		}
	}
	
	public void trimCache(ARDocViewManager docViewManager) {
		if (_pdfLibrary != null) {
			_pdfLibrary.trimCache(docViewManager);
		}
	}
	
	public synchronized void onOpened() {
		this._opened = true;
	}
	
	public PageView getPageView() {
		return _pageView;
	}
	
	public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
		// Reset it to false so as to allow the next getPageBitmap to start.
		_renderPending.set(false);
		
		List<IPdfDocumentAdviseSink> sinkList = null;
		
		synchronized (this) {
			// Copy the sinks so that they can be notified outside the synchronized block
			// without ConcurrentModificationException.
			sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}
		for (IPdfDocumentAdviseSink s : sinkList) {
			s.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}

}
