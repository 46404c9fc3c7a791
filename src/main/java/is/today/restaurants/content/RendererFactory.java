package is.today.restaurants.content;

import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.ListenableFutureTask;

import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.model.Article;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable factory used to create Renderers for Assets. PDF and raster renderers each share
 * one scheduler running on the injected Executor.
 * 
 */
@Singleton
public class RendererFactory {

    /**
     * Each renderer kind shares its own scheduler on this one executor, so raster decodes are not
     * queued behind PDF renders.
     */
    private final BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    /**
     * These fields are injected only after the constructor returns, so the constructor can use
     * only the executor.
     */
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
	@Inject
	FileUtils _fileUtils;

	@Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Create the renderer for this asset, ensuring that it shares the scheduler with any other
     * renderer of the same kind.
     * 
     * @param article
     *            The article to which this asset is associated. Must not be null.
     * @param asset
     *            the asset which is to be rendered
     * @return the new asset renderer
     * @throws IllegalArgumentException if the asset is neither a pdf nor a raster asset
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer = null;
        if (asset instanceof PdfAsset) {
            PdfAsset pdfAsset = (PdfAsset) asset;
            // non-scalable renderer
            renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, false, _folioViewUtils,
                                            _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset throws a NullPointerException here rather than an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Create the pdf renderer for a pdf asset, ensuring that it shares the scheduler with any
     * other pdf renderer, and has a declared asset size
     * 
     * @param article
     *            The article to which this asset is associated. Must not be null.
     * @param asset
     *            the asset which is to be rendered
     * @param isViewportScalable
     *            whether the renderer takes viewports
     * @return the new asset renderer
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isCentered,
                                                boolean isViewportScalable) {

        AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager,
                                                         isViewportScalable, _folioViewUtils, _threadUtils,
                                                         _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    /**
     * Releases task and asset renderer resources.
     */
    public void releaseResources() {
        // Stop all scheduled work.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // Queue release of global resources.
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        Callable<Boolean> callable = newPDFLibraryReleaseResourceCallable(pdfLibrary);
        ListenableFutureTask<Boolean> releaseTask = ListenableFutureTask.create(callable);
        // The release goes onto the pdf scheduler instead of being called from the caller's
        // thread.
        _pdfScheduler.schedule(releaseTask, null);
    }

    /**
     * Static, so the task holds only the library and not the factory.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
