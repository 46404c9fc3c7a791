package com.adobe.reader;

import android.content.Context;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the native reader library and keeps track of the open PdfDocument instances
 * and the viewer that renders them.
 */
public class PdfLibrary {
	
	/** The flag indicates PdfLibrary is initialized or not. */
	private static boolean _initialized = false;
	
	/** The global application context. */
	private static Context _appContext = null;
	
	/** The viewer that renders the documents. */
	private static ARViewer _arViewer = null;
	
	/** PdfDocument map records references of all PdfDocument instances. */
	private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
	
	/**
	 * The document that last asked for a page bitmap. The library holds one extra reference on it
	 * until another document renders or releaseResources runs.
	 */
	private static PdfDocument _currentPdf = null;
	
	
	/**
	 * Creates a PdfLibrary object for PDF reader service.
	 * @param context The application context object.
	 */
	public PdfLibrary(Context context) {
		if (context == null) {
			throw new NullPointerException("context was null");
		}
		
		String sofile = context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
		// If native init fails the library stays uninitialized: newPdfDocument returns null, and
		// close and release calls do nothing.
		_initialized = JNIInitializer.ensureInit(sofile);
	
		if (_initialized) {			
			_appContext = context;
			ARApp.init(_appContext);
			
			_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();

			_arViewer = new ARViewer(_appContext, this);

		} else {
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}
	
	public synchronized void close() {
		if (_initialized) {
			// Close the viewer first.
			if (null != _arViewer) {
				_arViewer.close();
				_arViewer = null;
			}
			
			if (null != _pdfDocMap) {
				_pdfDocMap.clear();
				_pdfDocMap = null;
			}
			
			ARApp.close();
			
			_appContext = null;
			_initialized = false;
		}
	}
	
	/**
	 * Factory method. Creates a new instance of PdfDocument.
	 * @param filePath The file path of the PDF file.
	 * @return				The new created instance of PdfDocument. If the method fails to create 
	 * 						PdfDocument object, it returns null.
	 */
	public synchronized PdfDocument newPdfDocument(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}
		
		// Initialization status check
		if (!_initialized ) {
			return null;
		}
		
		ARApp.getBitmapPool().onNewPDFDocument();
		
		// There is one PdfDocument per file path. Repeat requests share the instance and raise its
		// count.
		PdfDocument pdfDocument = _pdfDocMap.get(filePath);
		if (pdfDocument == null) {
			pdfDocument = new PdfDocument(this, filePath);
			_pdfDocMap.put(filePath, pdfDocument);
		}
		
		pdfDocument.AddRef();
		
		return pdfDocument;
	}

	public synchronized void releasePdfDocument(PdfDocument pdfDocument) {
		if (_initialized && pdfDocument != null) {
			int pdfDocumentRefCount = pdfDocument.Release();
			// At zero the document is closed and removed from the map, so the next request for
			// that path builds a fresh one.
			if (pdfDocumentRefCount == 0) {
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());

				pdfDocument.close();
				_pdfDocMap.remove(pdfDocument.getFilePath());
			}
		}
	}
	
	public synchronized void onGetPageBitmap(PdfDocument pdfDocument)  {
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
		
		// Null is ignored here. If the same document renders again, its count drops by one and
		// then rises back.
		releasePdfDocument(_currentPdf);
		
		_currentPdf = pdfDocument;
		_currentPdf.AddRef();
	}
	
	public void postToWorkerThread(Runnable runnable) {
		if (_arViewer != null) {
			_arViewer.postToWorkerThread(runnable);
		}
	}
	
	/**
	 * Release PdfDocument's resources when it is not used anymore.
	 */
	public synchronized void releaseResources() {
		if (_initialized) {
			releasePdfDocument(_currentPdf);
			_currentPdf = null;
			
			// Entries left after the current document is released were never released by their
			// owners. They are closed and cleared whatever their count.
			if (!_pdfDocMap.isEmpty()) {
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", 
						_pdfDocMap.size());
				
				for (Map.Entry<String, PdfDocument> e : _pdfDocMap.entrySet()) {
					e.getValue().close();
				}
				
				_pdfDocMap.clear();
			}
						
			trimCache(null);
			
			// Release bitmap-related resources
			ARApp.getBitmapPool().releaseResource();
		}
	}
	
	public synchronized void trimCache(ARDocViewManager docViewManager) {
		if (_arViewer != null) {
			_arViewer.trimCache(docViewManager);
		}
	}
	
	public void setDPI(double dpi) {
		if (_arViewer != null) {
			_arViewer.setDPI(dpi);
		}
	}

	public double getDPI() {
		// Returns 0 when there is no viewer, as after close or a failed init.
		return _arViewer == null ? 0 : _arViewer.getDPI();
	}

	public PdfDocument getCurrentPdf() {
		return _currentPdf;
	}
}
