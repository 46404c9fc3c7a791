/*
 * Renders one page of a PDF asset to a reference-counted bitmap on a worker thread. Callers set
 * the scaling factors, viewport, declared size, window size, justification and an optional scaling
 * behavior through the setters. render() packs that state, plus a source rectangle from
 * calculateSrcRect, into a PdfPageBitmapRequest and hands it to getPageBitmap. getPageBitmap
 * lazily opens a PdfDocument that is kept across calls and attaches a fresh advise sink. It then
 * issues the asynchronous request and blocks on a per-call lock until the sink's callback arrives,
 * 15 seconds pass or the thread is interrupted. render() turns the resulting status into a bitmap
 * or an exception, and unload() releases the held document.
 */
package is.today.restaurants.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HorizontalJustification;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.ScalingBehavior;
import is.today.restaurants.foliomodel.VerticalJustification;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.image.RefCountedPdfBitmap;
import is.today.restaurants.model.Article;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.pdf.PdfPageBitmapRequest;
import is.today.restaurants.pdf.PdfPageBitmapResponse;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.PdfUtils;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    /**
     * Set to true by setScalingBehavior and never reset. While true, calculateSrcRect uses the
     * overlay computation instead of the plain viewport intersection.
     */
    private boolean _isOverlay = false;

    /**
     * Fixed at construction. Only viewport scalable renderers accept setViewport and keep the two
     * scaling factors independent; others render the whole page at a capped factor.
     */
    private boolean _isViewportScalable = false;

    /**
     *  Scaling factor used to render the content of the asset to a bitmap. For a viewport scalable
     *  renderer it may differ from the anchor scaling factor; otherwise both are the same.
     */
    private float _scalingFactor = 1;
    /**
     * Scaling factor of the whole asset, passed to the pdf library as the anchor zoom level.
     */
    private float _anchorScalingFactor = 1;

    /**
     * Upper bound computed once from the asset by PdfUtils, applied by setScalingFactor to
     * non-scalable renderers only.
     */
    private final float _maxAnchorScalingFactor;

    // Viewport for pdf-bitmap render to avoid rendering the entire pdf (avoid creating
    // huge big pdf-bitmap).
    private Rect _prevViewportRect = new Rect();
    /**
     * Stays empty until setViewport stores a non-empty rect, which only scalable renderers may do;
     * render() compares it with _prevViewportRect.
     */
    private Rect _viewportRect = new Rect();

    // Asset size declared in metadata.
    private Dimension _contentDeclaredSize = null;
    // How much area of space this asset has to fit within.
    private Dimension _windowSize = null;

    // Justification of asset within viewport.
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    
    // Scaling behavior to determine source rectangle drawn to output rectangle.
    private ScalingBehavior _scalingBehavior = null;
    
    /**
     * Created anew for each getPageBitmap call and set back to null when that call returns; the
     * library reports its result into it through the callback.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Opened on the first render and reused by later renders until unload() runs, either from
     * outside or after a timeout or out-of-memory result.
     */
    private PdfDocument _pdfDoc = null;
    
    private final PdfAsset _asset;
    private PdfManager _pdfManager;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    /**
     * Rejects a null article or an article without a folio; the article itself is not kept. The
     * maximum anchor factor is derived here once per renderer.
     */
    public PdfAssetRenderer(Article article, PdfAsset pdfAsset, PrioritizedTaskScheduler<LoadPriority> rendererScheduler,
                            PdfManager pdfManager, boolean isViewportScalable, FolioViewUtils folioViewUtils,
                            ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils)
    {
        super(rendererScheduler);

        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;

        _asset = pdfAsset;
        _pdfManager = pdfManager;

        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        
		_fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(pdfAsset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // render() can block for 15 seconds or more while waiting on the library, so it refuses to
        // run on the main thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer never gets a viewport because setViewport throws, so its
        // viewport is normally empty. Once a non-empty viewport has been rendered, rendering with
        // a different one is allowed only for scalable renderers.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }

        _prevViewportRect.set(_viewportRect);

        // The path is Unicode-normalized before it reaches the library. Below, a pageIndex of 3
        // maps to page 2, while 0 and 1 both clamp to page 0.
        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // The pdf library uses 0 based page index.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);

        // Request pdf-bitmap
        RefCountedPdfBitmap refPdfBitmap = null;
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        // Scalable renderers may send a zoom level that differs from the anchor zoom level;
        // non-scalable ones always send equal values (see setScalingFactor).
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Derived from the current scaling factor and viewport; the same rect is also stored on
        // the returned bitmap below.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        // Blocks until the library answers, the wait times out or the thread is interrupted;
        // getPageBitmap always returns a new, non-null response.
        PdfPageBitmapResponse response = getPageBitmap(request);

        // Retrieve the rendered bitmap
        if (response != null) {
            // 7: out of memory
            if (response.status == 7) {
                // Status 7 comes either from the library itself or from a failed bitmap copy
                // inside getPageBitmap.
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }
            // 6: interrupted, 5: timed out
            if (response.status == 6 || response.status == 5) {
                // Both interruption and timeout surface as CancellationException rather than as an
                // IllegalStateException.
                throw new CancellationException("getPageBitmap is canceled.");
            }
            if (response.status != 0 || null == response.refPdfBitmap) {
                // Any other non-zero status ends here, including 1 for a page mismatch, and so
                // does a success that carries no bitmap.
                throw new IllegalStateException("getPageBitmap failed");
            } else {
                if (response.refPdfBitmap != null) {
                    // Stores what was rendered on the bitmap for whoever draws it: the source
                    // rect, the zoom level and the page crop box.
                    response.refPdfBitmap.setViewport(request.srcRect);
                    response.refPdfBitmap.setScalingFactor(_scalingFactor);
                    response.refPdfBitmap.setCropBox(response.cropBox);
                    refPdfBitmap = response.refPdfBitmap;
                }
            }
        }

        return refPdfBitmap;
    }

    /**
     * Runs only on render()'s thread, which has already rejected the main thread. The document is
     * reused across calls, but a new sink and a new lock object are created for every request.
     */
    private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest request) {
        // Create pdf-doc if needed
        if (null == _pdfDoc) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (null == _pdfDoc) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        // Request ready signal.
        Object responseReadySignal = new Object();
        
        // Initialize sink and attach to pdf-doc
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before the document is opened and the page is requested, so the
        // callback has somewhere to report. If opening fails, the sink is detached again before
        // throwing.
        _pdfDoc.attachSink(_sink);
                     
        // Open pdf-doc
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            _pdfDoc.detachSink(_sink);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // Get pdf-bitmap
        long beginTimeMs = System.currentTimeMillis();
        // Asynchronous call: the result arrives through onPageBitmapReady on the sink.
        _pdfDoc.getPageBitmap(request);
                
        // Wait for the sink
        synchronized (responseReadySignal) {
            // The loop tests the status instead of waiting just once. If the callback fired before
            // this block took the lock, the status is already set and no wait happens, and a
            // wakeup without a result simply waits again.
            while (_sink._status == -1) {
                try {
                    // Each wait is capped at 15 s. The timeout below is judged on the time elapsed
                    // since the request and is checked after every wakeup.
                    responseReadySignal.wait(15000);
                } catch (InterruptedException e) {            
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, (System.currentTimeMillis() - beginTimeMs));
                    // Stops the library's work and records status 6. It also restores the
                    // interrupt flag that catching InterruptedException cleared, so render()
                    // throws CancellationException and the caller can still see the interrupt.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    Thread.currentThread().interrupt();
                    break;
                }
                long currentTimeMs = System.currentTimeMillis();
                // For example, a wakeup 15.2 s after the request with still no result marks the
                // call as timed out (status 5).
                if ((currentTimeMs - beginTimeMs) >= 15000) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, (currentTimeMs - beginTimeMs));
                    _sink._status = 5;
                }
                if (_sink._status == 5 ||
                        _sink._status == 7) {
                    // After a timeout or an out-of-memory report, the document is closed and
                    // released. unload() also detaches the sink and sets _pdfDoc to null, so the
                    // next render opens the file afresh.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
            
        }
            
        // Detach sink
        if (null != _pdfDoc) {
            _pdfDoc.detachSink(_sink);
        }
        
        // Build and return the response.
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        // Copies the sink's status. A success becomes 1 if the library answered for a different
        // page, or 7 if wrapping the bitmap runs out of memory.
        response.status = _sink._status;
        if (response.status == 0) {
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                // A success with a null bitmap leaves refPdfBitmap null, which render() treats as
                // a failure.
                if (_sink._bitmap != null) {
                    try {
                        // The library's bitmap goes through the BitmapFactory to become a
                        // ref-counted PDF bitmap. An OutOfMemoryError here is caught and reported
                        // as status 7 instead of propagating.
                        response.refPdfBitmap = _bitmapFactory
                                .copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError oe) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                // The pdf library returned a different page than requested.
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, (System.currentTimeMillis() - beginTimeMs));
                response.status = 1;
            }
        }
        _sink = null;

        return response;
    }

    @Override
    public boolean isViewportScalable() {

        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Non-scalable renderers ignore scalingFactor and use the anchor factor, capped at
        // _maxAnchorScalingFactor, for both fields. With a cap of 2.0, an anchor of 3.5 gives
        // 2.0/2.0 and an anchor of 1.5 gives 1.5/1.5. Scalable renderers store both values as
        // given.
        if (!_isViewportScalable) {
            // We are a non-scalable renderer. Take the smallest of them so that we
            // don't unnecessarily do more work.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect rect) {
        // A null or empty rect is ignored and the previous viewport stays in place. A non-empty
        // rect is copied into _viewportRect, not kept by reference.
        if (!_isViewportScalable) {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }

        if (rect == null || rect.isEmpty()) {
            return;
        }

        _viewportRect.set(rect);
    }

    @Override
    public Rect getViewport() {
        // Returns the live field, so any change the caller makes to it affects the next render.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Also switches the renderer to overlay mode permanently; nothing turns _isOverlay off
        // again.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension size) {
        _windowSize = size;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;

    }

	@Override
	public void unload() {
        // Detaches the current sink and hands the document back to the library. With no document
        // held it does nothing, and render() reopens the document on demand.
        if (null != _pdfDoc) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
        	_pdfDoc = null;
        }        
        
	}

    /**
     * Starts from the whole asset scaled by _scalingFactor: a 100x200 asset at factor 2 gives (0,
     * 0, 200, 400). Overlay renderers replace this with PdfUtils' clipped computation. Otherwise a
     * non-empty viewport of (50, 50, 300, 300) narrows it to (50, 50, 200, 300).
     */
    private Rect calculateSrcRect() {

        int srcLeft = 0;
        int srcTop = 0;
        int srcRight = Math.round(_asset.size.width * _scalingFactor);
        int srcBottom = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);

        if (_isOverlay) {
            // Overlay folios have many more internal coordinate systems to account for.
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect,
                    _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        } else if (null != _viewportRect && !_viewportRect.isEmpty()) {
            // Rect.intersect leaves srcRect unchanged when the two rects do not overlap, so a
            // viewport off the page yields the full page rect.
            srcRect.intersect(_viewportRect);            
        }
        
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)", 
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                (_windowSize != null ? _windowSize.width : 0), (_windowSize != null ? _windowSize.height : 0), 
                (_viewportRect != null ? _viewportRect.left : 0), (_viewportRect != null ? _viewportRect.top : 0), 
                (_viewportRect != null ? _viewportRect.right : 0), (_viewportRect != null ? _viewportRect.bottom : 0)); 

        return srcRect;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Implementation of IPdfDocumentAdviseSink callback.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        // -1 until the pdf library has responded.
        public int     _status = -1;
        /**
         * Written by onPageBitmapReady and read by getPageBitmap, both while holding the same
         * per-call lock.
         */
        public int     _pageNum = -1;
        public Bitmap  _bitmap = null;
        public Rect    _cropBox = null;

        /**
         * Sink response signal.
         */
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object signal) {
            this._responseReadySignal = signal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // All writes happen under the lock that getPageBitmap waits on, so the waiter sees all
            // four fields together once _status leaves -1.
            synchronized(_responseReadySignal) {
                this._pageNum = pageNum;
                this._cropBox = cropBox;
                this._bitmap = bitmap;
                this._status = status;
            	// A single notify is enough because only the thread inside getPageBitmap waits on
            	// this per-call lock.
            	_responseReadySignal.notify();
            }            
        }  
    }
}
