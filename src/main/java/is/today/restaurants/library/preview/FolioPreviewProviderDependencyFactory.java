/*
 * Builds the collaborators that `FolioPreviewProvider` needs: a memory cache, a disk cache, the
 * remote preview provider and prefetchers. It holds the injected services and passes each
 * component only the ones it uses. Because `_helper` is set by field injection after construction,
 * `createDiskCache` must not be called from the constructor.
 */
package is.today.restaurants.library.preview;

import android.content.Context;

import is.today.restaurants.MainApplication;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {

    //Package services
    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;
    /**
     * Field-injected after the constructor returns. The disk cache's record manager reads it, so
     * it must be set before `createDiskCache`.
     */
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
                                                 BackgroundExecutor executor,
                                                 FileUtils fileUtils,
                                                 BitmapFactory bitmapFactory,
                                                 StreamFactory streamFactory,
                                                 DistributionService distributionService) {
        this._signalFactory = signalFactory;
        this._executor = executor;
        this._fileUtils = fileUtils;
        this._bitmapFactory = bitmapFactory;
        this._streamFactory = streamFactory;
        this._distributionService = distributionService;
    }

    /**
     * Each call builds a new disk cache over the same private app directory, so callers should
     * create it once; the provider does so in its constructor.
     */
    public PreviewCache createDiskCache() {
        return new DiskPreviewCache(getCacheDirectory(),
                new DiskPreviewCache.RecordManager(_helper),
                _fileUtils,
                _streamFactory,
                _bitmapFactory,
                _executor);
    }

    /**
     * Needs no services. Each call returns a separate, empty memory cache.
     */
    public PreviewCache createMemoryCache() {
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Adds the shared signal factory and executor to the caller's per-cache settings; the provider
     * passes itself as `previewProvider`.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator generator, int portraitWidth, int landscapeWidth, List<Folio> folios, Orientation highPriorityOrientation) {
        return new PreviewPrefetcher(cache, previewProvider, generator, portraitWidth, landscapeWidth, folios, highPriorityOrientation, _signalFactory, _executor);
    }

    /////// Private Methods ///////
    private static File getCacheDirectory() {
        // `getDir` with `MODE_PRIVATE` returns the app-private directory of that name and creates
        // it if it does not exist.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }
}
