/*
 * Downloads a folio as a pausable, cancelable Operation that is stored through ORMLite so it can
 * be resumed after a restart. doWork checks the network and folio compatibility and holds a Wi-Fi
 * lock. It then runs preDownload, which starts the quota, entitlement, manifest and metadata
 * requests on the executor and checks storage space. After that it loops: processQueue moves one
 * section at a time from the priority queue into a single-slot active collection and hands it to
 * the subclass, and the worker thread waits on _workLock until a section's done handler, cancel,
 * suspend or resume wakes it. Progress deltas from the section download operations are folded into
 * the folio progress. The pending and active section collections are serialized into
 * _serializedPersistenceData by persist and are restored lazily on first access.
 */
package is.today.restaurants.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.distribution.EntitlementVerificationResponse;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.foliomodel.parser.FolioReaderException;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.instantviewing.ContentProviderLocationReponse;
import is.today.restaurants.instantviewing.InstantDownloadUtils;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.library.operation.exceptions.FolioDownloadException;
import is.today.restaurants.library.operation.exceptions.ManifestRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.MetadataRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.NetworkUnavailableException;
import is.today.restaurants.library.operation.exceptions.OperationException;
import is.today.restaurants.library.operation.exceptions.SectionDownloadException;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Section;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.persistence.Persistable;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.persistence.PostConstruct;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingArrayList;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.NotificationHelper;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete persisted type; persist and unpersist cast this object to it for the DAO
 * returned by getInternalDao. Subclasses supply section filtering, the per-section download, the
 * done hook and the tracking calls.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct
{
    /**
     * Stored as a foreign key. After a database load it may hold only the id until _getFolio
     * reloads the full folio.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Base64 text of two serialized section collections, the pending queue first and the active
     * collection second. It is written by persist and read once by loadSerializedPersistenceData.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;
    @Inject PersistenceUtils _persistenceUtils;
    @Inject OperationFactory _operationFactory;
    @Inject DownloadManager _downloadManager;
    @Inject DistributionService _distributionService;
    @Inject NotificationHelper _notificationHelper;
    @Inject BitmapFactory _bitmapFactory;
    @Inject TrackerService _trackerService;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject AlertUtils _alertUtils;
    @Inject FileUtils _fileUtils;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject SettingsService _settingsService;
    @Inject InstantDownloadUtils _instantDownloadUtils;
    @Inject StreamFactory _streamFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject FolioPreviewProvider _folioPreviewProvider;

    /** lazy loaded locals for serialized collections **/
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Pending sections, taken in the queue's priority order. It is filled from the folio, from
     * addSection, from restored data, or by requeueing a section that failed terminally.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<>();

    /**
     * Capacity one, so at most one section is active at a time. processQueue only adds to it while
     * its size is below one, because add throws once it is full.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<>(1);

    /**
     * False after a database load so that the first _getFolio call reloads the folio by id.
     * setFolio sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);


    /**
     * Last progress seen for each watched section download operation. It is the base that
     * _progressHandler subtracts from to get the increments.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<>();
    /**
     * Holds the most recent section failure and is stored as a serialized column. checkForFailure
     * rethrows it, and resume clears it.
     */
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    /**
     * Entitlement response from the latest preDownload. postDownload reads its completion nonce,
     * so preDownload must have succeeded during the same run.
     */
    protected EntitlementVerificationResponse _er;

    /**
     * Filled by static injection and shared by all instances.
     */
    static @Inject PersistenceManager _persistenceManager;

    /**
     * doWork waits on this lock. The done handler, cancel, suspend and resume notify it.
     */
    private final Object _workLock = new Object();
    /**
     * Keeps the asynchronous createOrUpdate in persist and the delete in unpersist from
     * overlapping.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Becomes true only once, in unpersist. After that, persist neither schedules nor performs a
     * database write.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Set by preDownloadExtra and cleared by resume, so a resumed download repeats the quota,
     * entitlement, storage and manifest steps.
     */
    protected boolean _preDownloadComplete = false;

    /**
     * Created by acquireWifiLock and released in the finally block of doWork.
     */
    private WifiManager.WifiLock _wifiLock = null;



    /**
     * Guards writes of _executionException by the done handler and the read and rethrow in
     * checkForFailure.
     */
    private final Object _exceptionLock = new Object();

    /**
     * Converts the cumulative progress of a section operation into increments on the folio total.
     * For example, if the previous snapshot showed 100 bytes downloaded and the section now
     * reports 250, then 150 is added, so a folio at 1000 bytes moves to 1150. The first report
     * from an operation is measured against zero. The extracted and validated counts work the same
     * way.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation)
        {
            BaseSectionDownload.Progress previousProgress = _operationProgress.get(operation);
            long previousDownloadByteCount = (previousProgress == null) ? 0 : previousProgress.getBytesDownloaded();
            long previousExtractedByteCount = (previousProgress == null) ? 0 : previousProgress.getBytesExtracted();
            long previousValidatedByteCount = (previousProgress == null) ? 0 : previousProgress.getBytesValidated();

            long additionalDownloadedBytes = operation.getProgress().getBytesDownloaded() - previousDownloadByteCount;
            long additionalExtractedBytes = operation.getProgress().getBytesExtracted() - previousExtractedByteCount;
            long additionalValidatedBytes = operation.getProgress().getBytesValidated() - previousValidatedByteCount;

            // build the new progress
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
                    null,
                    null,
                    getProgress().getBytesDownloaded() + additionalDownloadedBytes,
                    getProgress().getBytesExtracted() + additionalExtractedBytes,
                    getProgress().getBytesValidated() + additionalValidatedBytes,
                    null
            );
            // A clone is stored so that later changes to the section's live progress object do not
            // shift the base for the next increment.
            _operationProgress.put(operation, operation.getProgress().clone());

            // The snapshot above is always updated, but the folio progress is published only while
            // this download is ACTIVE.
            if(OperationState.ACTIVE.equals(getState()))
            {
                updateDownloadProgress(newProgress);
            }
        }
    };

    /**
     * Runs when a section operation finishes. It records any failure and detaches both handlers,
     * so an operation that is resumed and watched again is not counted twice. On success, or on a
     * terminal failure, the section leaves the active slot, and after a failure it is put back in
     * the queue. A non-terminal failure leaves the section active, so processQueue resumes its
     * operation later. The check reads the shared _executionException, not only this operation's
     * throwable.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation)
        {
            synchronized(_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            if(operation.isFailureTerminal() || _executionException == null)
            {
                // The cast holds because watchOperation attaches this handler only to
                // BaseSectionDownload instances.
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);

                if(_executionException != null)
                {
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            // The subclass hook runs first, then the worker thread is woken to start the next
            // section or to see the failure.
            onSectionDownloadDone(operation);
            doMoreWork();
        }
    };

    /**
     * All three capability flags are set here, so the Operation base treats a folio download as
     * cancelable, pausable and determinate.
     */
    public BaseFolioDownload()
    {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * A download restored from the database in the CANCELLED state is finished off on the
     * executor: the folio is reset and completion is triggered with removal, which unpersists the
     * record.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();

        if(getState().equals(OperationState.CANCELLED))
        {
            _executor.execute(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _getFolio().reset(_key);
                        try
                        {
                            triggerCompletion(true);
                        }
                        catch (OperationException e)
                        {
                            DpsLog.e(DpsLogCategory.OPERATIONS, e);
                        }
                    }
                }
            );
        }
    }

    /**
     * Marks the folio as loaded so that _getFolio does not query the database for it, and makes
     * the folio the owner of this operation.
     */
    public void setFolio(Folio folio)
    {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(_folio);
    }

    /**
     * Builds the progress lazily through resetProgress. The null check and the build both happen
     * under _progressLock, so concurrent callers share a single instance.
     */
    @Override
    public FolioDownloadProgress getProgress()
    {
        synchronized(_progressLock)
        {
            if(super.getProgress() == null)
            {
                resetProgress();
            }

            return (FolioDownloadProgress) super.getProgress();
        }
    }

    /**
     * Runs the whole download on the operation's thread. Any throwable is first reported to the
     * user by handleDownloadException and then rethrown, so the Operation base records the
     * failure. The Wi-Fi lock is released on every exit path.
     */
    @Override
    public void doWork() throws Throwable
    {
        try
        {
            _downloadManager.monitor(this);
            // Clears the terminal flag so that failures during this attempt start out as
            // recoverable.
            synchronized (_isFailureTerminalLock)
            {
                _isFailureTerminal = false;
            }

            if (!_networkUtils.isOnline())
            {
                throw new NetworkUnavailableException();
            }

            if(_getFolio() == null)
            {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if(!_getFolio().isCompatible())
            {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // The lock is taken before the first persist and the network-heavy work, and the
            // finally block below releases it.
            acquireWifiLock();
            persist();

            checkForInterruption(false);

            // The installed version is set to the server version before any section is fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            long start = System.currentTimeMillis();

            // The queue is seeded only when both the queue and the active slot are empty. A
            // restored download therefore keeps its persisted queue and active section instead of
            // starting every section again.
            if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
            {
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }
            boolean firstArticleManifestDownloaded = false;

            // The loop continues until pre-download has finished and no section remains queued or
            // active.
            while(!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0)
            {

                preDownloadIfNecessary();

                // With instant viewing on, the manifest of the first article is requested once per
                // doWork call. Every branch, including an IOException or a missing article or id,
                // sets the flag, so the request is never repeated within this call.
                if(_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !firstArticleManifestDownloaded)
                {
                    SignalingArrayList<Article> articles = _folio.getArticles();
                    if(articles.size()>0)
                    {
                        Article firstArticle = articles.get(0);
                        if(firstArticle != null)
                        {
                            String articleId = firstArticle.getServerId();
                            String articleVer = String.valueOf(firstArticle.getCurrentServerVersion());

                            if (articleId != null)
                            {
                                // download instant viewing manifest for first article if instant viewing turned on
                                try
                                {
                                    ContentProviderLocationReponse articleResponse =
                                            _instantViewingUtils.downloadManifest(articleId,
                                                    articleVer,
                                                    null);
                                    // The response decides whether the folio is marked instant
                                    // viewable, and that choice controls whether
                                    // backgroundDownloadFolio runs after the loop.
                                    _folio.setInstantViewable(_key, articleResponse.getInstantViewable());

                                    firstArticleManifestDownloaded = true;
                                }
                                catch (IOException e)
                                {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING,
                                            "BaseFolioDownload: downloadManifest Response failed %s", e);
                                    firstArticleManifestDownloaded = true;
                                }
                            }
                            else
                            {
                                firstArticleManifestDownloaded = true;
                            }
                        }
                        else
                        {
                            firstArticleManifestDownloaded = true;
                        }
                    }
                    else
                    {
                        firstArticleManifestDownloaded = true;
                    }
                }
                // A PausedException from processQueue is ignored here. The wait and the
                // interruption check below then handle the paused state.
                if(_preDownloadComplete)
                {
                    try
                    {
                        processQueue();
                    }
                    catch (PausedException e)
                    {
                        // it is fine to ignore this
                    }
                }

                // The thread waits only while pre-download is incomplete or a section is active,
                // and no failure is pending. When the queue drained without activating anything,
                // it skips the wait and the loop condition ends the loop.
                synchronized (_workLock)
                {
                    if((!_preDownloadComplete || !_getActiveSections().isEmpty()) && _executionException == null)
                    {
                        _workLock.wait();
                    }
                }

                // After being woken, the thread leaves through these checks on a cancel, a pause
                // or a section failure.
                checkForInterruption();
                checkForFailure();
            }

            if(_folio.isInstantViewable())
            {
                backgroundDownloadFolio(_getFolio());
            }

            postDownload();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - start));
        }
        catch(Throwable t)
        {
            handleDownloadException(t);
            throw t;
        }

        finally
        {
            releaseWifiLock();
        }
    }

    /**
     * Downloads the assets of every article that is not yet installed. Articles that are already
     * installed only advance the progress baseline by their size. Failures are retried, and the
     * number of retries equals the number of first-pass failures. For example, if three articles
     * A, B and C fail, retryCount is 3. If A fails again it is re-queued behind C; once B and C
     * are retried the count reaches 0, so when A comes up again an exception is thrown.
     */
    protected void backgroundDownloadFolio(Folio folio) throws Throwable
    {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());

        if (!folio.getArticles().isEmpty())
        {
            ArrayDeque<Article> failedArticles = new ArrayDeque<>();
            ArrayDeque<Article> articlesToDownload = new ArrayDeque<>();
            articlesToDownload.addAll(folio.getArticles());

            // Seeds the background counters with the folio's current downloaded and total bytes.
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());
            Article next = null;
            long bytesInstalled = 0;
            for (next = articlesToDownload.poll(); next != null; next = articlesToDownload.poll())
            {
                checkForInterruption();

                if (!next.isInstalled())
                {
                    if (!backgroundDownloadArticle(folio, next))
                    {
                        failedArticles.add(next);
                    }
                    else
                    {
                        next.setInstalled(_key, true);
                        next.persist();
                    }
                }
                else
                {
                    // bytesInstalled accumulates the sizes of installed articles seen so far, and
                    // resetProgress receives that running total.
                    bytesInstalled = bytesInstalled + next.getDownloadSize();
                    _instantDownloadUtils.resetProgress(bytesInstalled);
                }
            }

            // retry any failed downloads.
            int retryCount = failedArticles.size();
            next = failedArticles.poll();
            while (next != null)
            {
                checkForInterruption();

                // Each retry uses up one unit of the count. When the count is spent while a failed
                // article is still queued, the whole background download fails.
                if (retryCount > 0)
                {
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", next.getServerId());

                    if (!next.isInstalled())
                    {
                        if (!backgroundDownloadArticle(folio, next))
                        {
                            failedArticles.add(next);
                        }
                        else
                        {
                            next.setInstalled(_key, true);
                            next.persist();
                        }
                    }
                    --retryCount;
                }
                else
                {
                    // retrying all has failed. throw exception
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                            "Articles failed to download.");
                }

                next = failedArticles.poll();
            }
        }
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());

    }


    /**
     * Returns true only when the thumbnail and every tile asset succeed. When the article's folio
     * is not instant viewable, it returns false without downloading anything. Tiles come from the
     * already loaded manifest, or from the Folio.xml in the article root, which is fetched from
     * the server first if it is missing. A parse error deletes that file so the next attempt
     * downloads it again, and an IOException returns false.
     */
    protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException
    {
        boolean isSuccessful = false;

        // This tests the article's own folio, not the folio argument.
        if (!article.getFolio().isInstantViewable())
        {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
        }
        else
        {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());

            Collection<Tile> portraitTiles = null;
            Collection<Tile> landscapeTiles = null;

            if (article.isArticleManifestLoaded())
            {
                portraitTiles = article.getPortraitTiles();
                landscapeTiles = article.getLandscapeTiles();
            }
            else
            {
                File file = null;
                try
                {
                    File articleRoot = article.getRoot();

                    // Folio.xml inside the article root
                    file = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");

                    // if Folio.xml does not exist, retrieve from server
                    if (!file.exists())
                    {
                        String articleId = article.getServerId();
                        String articleVer = String.valueOf(article.getCurrentServerVersion());

                        // download the manifest
                        _instantViewingUtils.downloadManifest(articleId,
                                articleVer,
                                file.getPath());
                    }

                    InputStream is = null;
                    is = _streamFactory.createFileInputStream(file);

                    // The binding direction of the folio is passed to the parser along with the
                    // article root.
                    ArticleDescriptor ad = _folioXmlReader.readArticleFolioXml(is, articleRoot, folio.isRightBinding());

                    portraitTiles = ad.portraitTiles;
                    landscapeTiles = ad.landscapeTiles;
                }
                catch (FolioReaderException fre)
                {
                    if (file != null)
                    {
                        file.delete();
                    }
                    return isSuccessful;
                }
                catch (IOException ioex)
                {
                    return isSuccessful;
                }

            }

            // download the tocThumbnail
            if (article.getTocThumbnail() != null)
            {
                long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());
                // A negative byte count means the asset failed. Only non-negative counts are added
                // to the background total.
                if (bytesDownloaded < 0)
                {
                    isSuccessful = false;
                }
                else
                {
                    _instantDownloadUtils.incBytesDownloaded(bytesDownloaded);
                    isSuccessful = true;
                }
            }
            else
            {
                isSuccessful = true;
            }

            // download all portraitTiles images
            if (portraitTiles != null)
            {
                Iterator<Tile> iterator = portraitTiles.iterator();
                while (iterator.hasNext())
                {
                    checkForInterruption();
                    // backgroundDownloadTile is evaluated before isSuccessful, so every tile is
                    // still attempted after an earlier failure.
                    isSuccessful = backgroundDownloadTile(folio, iterator.next()) && isSuccessful;
                    updateBackgroundDownloadProgress();
                }
            }

            // download all landscapeTiles images
            if (landscapeTiles != null)
            {
                Iterator<Tile> iterator = landscapeTiles.iterator();
                while (iterator.hasNext())
                {
                    checkForInterruption();
                    isSuccessful = backgroundDownloadTile(folio, iterator.next()) && isSuccessful;
                    updateBackgroundDownloadProgress();
                }
            }

            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
        }

        return isSuccessful;
    }

    /**
     * Downloads the browse thumbnail, content and scrubber thumbnail of a tile where each has a
     * URI, then its overlays. A negative byte count or a false result from handleOverlays marks
     * the tile as failed, but the remaining assets are still tried.
     */
    private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException
    {
        boolean isSuccessful = true;

        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null)
        {
            long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, tile.browseThumbnail.uri.getPath());
            if (bytesDownloaded < 0)
            {
                isSuccessful = false;
            }
            else
            {
                _instantDownloadUtils.incBytesDownloaded(bytesDownloaded);
            }
        }
        if (tile.content != null && tile.content.uri != null)
        {
            long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, tile.content.uri.getPath());
            if (bytesDownloaded < 0)
            {
                isSuccessful = false;
            }
            else
            {
                _instantDownloadUtils.incBytesDownloaded(bytesDownloaded);
            }
        }
        if (tile.scrubberThumbnail != null && tile.scrubberThumbnail.uri != null)
        {
            long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, tile.scrubberThumbnail.uri.getPath());
            if (bytesDownloaded < 0)
            {
                isSuccessful = false;
            }
            else
            {
                _instantDownloadUtils.incBytesDownloaded(bytesDownloaded);
            }
        }

        // download overlays
        if (!tile.overlays.isEmpty())
        {
            Iterator<Overlay> iterator = tile.overlays.iterator();
            while (iterator.hasNext())
            {
                checkForInterruption();
                // handleOverlays runs for every overlay. A false result makes the outcome false,
                // and a true result leaves it unchanged.
                isSuccessful = !_instantDownloadUtils.handleOverlays(folio, iterator.next()) ? false : isSuccessful;
                updateBackgroundDownloadProgress();
            }
        }
        return isSuccessful;
    }

    // updates the progress bar once per downloaded block of 30000 bytes
    private void updateBackgroundDownloadProgress()
    {
        long bytesCompleted = _instantDownloadUtils.getBytesDownloaded();
        // Integer division gives the index of the whole block. For example, 2.5 blocks' worth of
        // bytes gives block 2, and later calls still inside block 2 publish nothing.
        long block = bytesCompleted / _instantDownloadUtils.BLOCKSIZE;

        if (block > _instantDownloadUtils.getPreviousBlock())
        {

            _instantDownloadUtils.setPreviousBlock(block);


            FolioDownloadProgress currentProgress = getProgress();
            long totalBytes = currentProgress.getTotalBytes();


            DpsLog.d(DpsLogCategory.INSTANTVIEWING,
                    "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",
                    bytesCompleted,
                    totalBytes);

            // The total is kept, and the downloaded, extracted and validated counts are all set to
            // the same background count, with the state forced to DOWNLOADING.
            FolioDownloadProgress newProgress = currentProgress.cloneForUpdate(
                    totalBytes,
                    null,
                    bytesCompleted,
                    bytesCompleted,
                    bytesCompleted,
                    FolioDownloadProgress.State.DOWNLOADING
            );

            if(OperationState.ACTIVE.equals(getState()))
            {
                updateProgress(newProgress);
            }
        }
    }

    /**
     * A PausedException from preDownload is swallowed so that doWork reaches its wait.
     * _preDownloadComplete stays false, so pre-download runs again on the next pass.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException,
                                                 MetadataRetrievalFailedException,
                                                 SectionDownloadException,
                                                 InterruptedException,
                                                 IOException
    {
        if(!_preDownloadComplete )
        {
            try
            {
                preDownload();
            }
            catch (PausedException e)
            {
                // ignore this exception
            }
        }
    }

    /**
     * Shows an alert only for a ViewerException with a user-facing message, and only when the
     * current activity is a LibraryActivity that has not disabled native alerts. The dialog is
     * built on the UI thread. Every error here is swallowed so that doWork can still rethrow the
     * original throwable.
     */
    private void handleDownloadException(Throwable t)
    {
        if(t instanceof ViewerException)
        {
            final ViewerException ve = (ViewerException) t;
            if(ve.getUserFacingErrorMessage() != null)
            {
                try
                {
                    Activity activity = MainApplication.getCurrentActivity();
                    if(activity instanceof LibraryActivity)
                    {
                        if(!((LibraryActivity) activity).shouldDisableNativeAlert())
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String errMsg = ve.getUserFacingErrorMessage();

                                    try
                                    {
                                        final AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                        if (builder != null)
                                        {
                                            builder.setMessage(errMsg);
                                            builder.setNegativeButton(R.string.ok, null);

                                            final AlertDialog dialog = builder.create();
                                            // The activity is checked again at show time, because
                                            // the current activity can change between posting the
                                            // Runnable and running it.
                                            if (MainApplication.getCurrentActivity() instanceof LibraryActivity)
                                            {
                                                dialog.show();
                                            }
                                        }
                                    }
                                    catch (Throwable ex)
                                    {
                                        // ignore
                                    }
                                }
                            });
                        }
                    }
                }
                catch(Throwable ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Once the base cancel succeeds, it cancels the operation of each active section and wakes the
     * waiting doWork thread so that it reaches its interruption checks.
     */
    @Override
    public boolean cancel()
    {
        if(super.cancel())
        {
            for(Section section : _getActiveSections())
            {
                Operation activeOperation = section.getCurrentStateChangingOperation();
                if(activeOperation != null)
                {
                    activeOperation.cancel();
                }
            }

            synchronized(_workLock)
            {
                _workLock.notifyAll();
            }

            return true;
        }

        return false;
    }
    
    @Override
    public boolean suspend()
    {
        if(super.suspend())
        {
            // Suspends the running section operation, then wakes doWork, which completes the
            // suspended download.
            for(Section section : _getActiveSections())
            {
                Operation activeOperation = section.getCurrentStateChangingOperation();
                if(activeOperation != null)
                {
                    activeOperation.suspend();
                }
            }

            synchronized(_workLock)
            {
                _workLock.notifyAll();
            }

            return true;
        }

        return false;
    }

    /**
     * trackPaused is called only when no section failure is pending. checkForFailure calls pause
     * while a failure is set and reports it through trackRecoverableError instead. Unlike cancel
     * and suspend, this does not notify _workLock.
     */
    @Override
    public boolean pause()
    {
        if (_executionException == null)
        {
            trackPaused();
        }

        if(super.pause())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", this.getId(), _getActiveSections().size());

            for(Section section : _getActiveSections())
            {
                Operation activeOperation = section.getCurrentStateChangingOperation();
                if(activeOperation != null)
                {
                    activeOperation.pause();
                }
            }

            persistIfStarted();
            return true;
        }

        return false;
    }

    /**
     * Because resume clears _preDownloadComplete, the quota, entitlement, storage and manifest
     * steps run again. On success the state goes back to QUOTA_PENDING, the change is persisted,
     * and the waiting doWork thread is woken.
     */
    @Override
    public boolean resume()
    {
        // Clear the previous failure so the download can be retried
        _preDownloadComplete = false;
        _executionException = null;
        if(super.resume())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", this.getId(), _getActiveSections().size());

            // Reset the progress state for the retry
            updateProgress(getProgress().cloneForUpdate(
                null, null, null, null, null,
                FolioDownloadProgress.State.QUOTA_PENDING));

            persistIfStarted();
            doMoreWork();
            return true;
        }

        return false;
    }

    /**
     * Rejects sections that are not in the folio or that the subclass does not want. Otherwise it
     * queues the section and grows the requested total by the section's size, for example from
     * 5,000,000 to 7,000,000 bytes for a 2,000,000-byte section.
     */
    public boolean addSection(Section section)
    {
        boolean success = false;

        if(!_getFolio().getSections().values().contains(section) || !shouldDownloadSection(section))
        {
            return success;
        }

        // The queue monitor is the same one processQueue holds while polling, so adding and
        // activating a section do not interleave.
        synchronized(_getSectionQueue())
        {
            success = _getSectionQueue().add(section);
            updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());

            persistIfStarted();

        }

        return success;
    }

    /**
     * Schedules the save on the executor and returns at once; failures are logged, not thrown.
     * Serialization happens outside _persistenceLock and the database write inside it.
     * _unpersisted is checked both before scheduling and under the lock, because unpersist may run
     * between the two checks.
     */
    public void persist() throws SQLException
    {
        if(!_unpersisted.get())
        {

            _executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

                            // Index 0 is the queue and index 1 the active collection.
                            // loadSerializedPersistenceData reads them back in this order.
                            List<Collection<? extends Section>> queues = new ArrayList<Collection<? extends Section>>(2);
                            queues.add(0, _getSectionQueue());
                            queues.add(1, _getActiveSections());

                            try {
                                _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(queues);
                            } catch (IOException e) {
                                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                            }

                            synchronized (_persistenceLock) {
                                if (_unpersisted.get()) {
                                    return;
                                }
                                try {
                                    getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                                } catch (SQLException e) {
                                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                                }
                            }
                        }
                    });
        }
    }

    /**
     * getAndSet makes the deletion happen only once. Running it under _persistenceLock keeps it
     * from interleaving with a pending createOrUpdate, and the flag stops any later writes.
     */
    public void unpersist() throws SQLException
    {
        if(!_unpersisted.getAndSet(true))
        {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * On the first call after a database load, this reloads the folio by id, and setFolio marks it
     * as loaded. If the query fails, the error is logged and the partially loaded _folio is
     * returned; the flag is already set, so the query is not retried.
     */
    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    setFolio((Folio) Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

   /**
    * Saves the current queue state and then resets the folio for this operation's key.
    */
   @Override
    protected void cleanUp()
    {
        try
        {
            persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    /**
     * The record is removed when the download leaves the queue, when it ended in any state other
     * than FAILED, or when its failure is terminal. A recoverable failure that stays queued keeps
     * its row, so it can be resumed later.
     */
    @Override
    protected void triggerCompletion(boolean removeFromQueue) throws OperationException
    {
        super.triggerCompletion(removeFromQueue);
        if(getState() == OperationState.CANCELLED)
        {
            trackCancel();
        }

        if(removeFromQueue || getState() != OperationState.FAILED || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    
    /**
     * Subclasses provide the DAO for T, and persist and unpersist use it on the executor thread.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    protected abstract boolean shouldDownloadSection(Section section);
    protected abstract void downloadSection(Section section);
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);
    protected abstract void trackStartResume();
    protected abstract void trackPausedByAnotherDownload();
    protected abstract void trackPaused();
    protected abstract void trackCancel();
    protected abstract void trackComplete();
    protected abstract void trackRecoverableError(Throwable t);
    protected abstract void trackFailure(Throwable t);

    /**
     * Both collection accessors trigger the one-time restore first, so no caller sees the
     * collections before the persisted sections are loaded.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue()
    {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections()
    {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Restores the two collections once, in the order persist wrote them, resolving each section
     * by id through the Section DAO. The flag is set before reading, so a failure is logged and
     * never retried, and the collections may stay empty or only partly filled. A null or empty
     * string restores nothing.
     */
    private void loadSerializedPersistenceData()
    {
        synchronized (_haveLoadedQueues)
        {
            if(!_haveLoadedQueues.getAndSet(true))
            {
                try
                {
                    if(_serializedPersistenceData!= null && _serializedPersistenceData.length() > 0)
                    {
                        byte[] serializedBytes = Base64.decode(_serializedPersistenceData, 0);
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedBytes));
                        Queryable<Section> sectionQueryable = new Queryable<Section>()
                        {
                            public Section queryForId(String id) throws SQLException
                            {
                                return (Section) Section.getDao().queryForId(id);
                            }
                        };

                        _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, sectionQueryable);

                        ois.close();
                    }
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
                catch (SQLException e)
                {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }

        }
    }

    /**
     * Creates a full-mode Wi-Fi lock tagged with the DOWNLOAD category name and acquires it if it
     * is not held. Nothing happens when there is no app context or no Wi-Fi service.
     */
    private void acquireWifiLock()
    {
        Context context = MainApplication.getAppContext();

        if(context != null)
        {
            WifiManager wifiManager =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if(wifiManager != null)
            {
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if(!_wifiLock.isHeld())
                {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock()
    {
        if(_wifiLock != null && _wifiLock.isHeld())
        {
            _wifiLock.release();
        }
    }

    /**
     * Starts the entitlement, quota, manifest and metadata tasks at the same time, then uses their
     * results in a fixed order: quota, entitlement, storage, progress totals, manifest, metadata.
     * The storage check is started only after the entitlement descriptor has been applied, so it
     * sees the folio's updated size and format version.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException,
                                      MetadataRetrievalFailedException,
                                      SectionDownloadException,
                                      PausedException,
                                      InterruptedException,
                                      IOException
    {

        checkForInterruption(true);

        Callable<Boolean> quotaCallable = new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return _distributionService.verifyDownloadAllowed();
            }
        };

        Callable<EntitlementVerificationResponse> entitlementCallable = new Callable<EntitlementVerificationResponse>()
        {
            @Override
            public EntitlementVerificationResponse call() throws Exception
            {
                return _distributionService.verifyEntitlement(_getFolio());
            }
        };

        Callable<FolioDownloadException> storageCallable = new Callable<FolioDownloadException>()
        {
            @Override
            public FolioDownloadException call() throws IOException
            {
                FolioDownloadException folioDownloadException = null;


                // The folio's format version must not be below the minimum version this viewer can
                // parse.
                if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                {
                    folioDownloadException =  new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                            "Attempting to download a " + String.valueOf(_folio) + "which format version "+
                                    "("+_folio.getFormatVersion()+") is smaller than the min version(" +MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION+")");

                }
                // Is external storage mounted?
                else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    folioDownloadException = new FolioDownloadException(
                            ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                            "External storage is not present! Cannot download content.");
                }
                else if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
                    folioDownloadException = new FolioDownloadException(
                            ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                            "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");

                } else {
                    StatFs cardStat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                    StatFs tempFileCardStat = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());
                    long cardBlockSize;
                    long availBlocks;
                    long tempFileAvailBlocks;
                    long tempFileBlockSize;
                    // do not use deprecated methods on JB MR2 and above
                    if(Build.VERSION.SDK_INT < 18) {
                        availBlocks = cardStat.getAvailableBlocks();
                        cardBlockSize = cardStat.getBlockSize();
                        tempFileAvailBlocks = tempFileCardStat.getAvailableBlocks();
                        tempFileBlockSize = tempFileCardStat.getBlockSize();
                    } else {
                        availBlocks = cardStat.getAvailableBlocksLong();
                        cardBlockSize = cardStat.getBlockSizeLong();
                        tempFileAvailBlocks = tempFileCardStat.getAvailableBlocksLong();
                        tempFileBlockSize = tempFileCardStat.getBlockSizeLong();
                    }

                    // Are we running out of space?
                    if(availBlocks == tempFileAvailBlocks)
                    {

                        if (cardBlockSize * availBlocks < (_getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize()))
                        {
                            folioDownloadException = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                    "There is not enough space to download " + _getFolio());
                        }
                    }
                    else
                    {
                        // On separate volumes, the temp volume must hold the download and the root
                        // volume the uncompressed content.
                        if (tempFileBlockSize * tempFileAvailBlocks < _getFolio().getDownloadSize() ||
                                cardBlockSize * availBlocks < _getFolio().calculateUncompressedSize())
                        {
                            folioDownloadException = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                    "There is not enough space to download " + _getFolio());
                        }
                    }
                }

                return folioDownloadException;
            }
        };
         
         FutureTask<Boolean> quotaTask = new FutureTask<Boolean>(quotaCallable);
         FutureTask<EntitlementVerificationResponse> entitlementTask = new FutureTask<EntitlementVerificationResponse>(entitlementCallable);
        FutureTask<FolioDownloadException> storageSpaceCheckTask = new FutureTask<FolioDownloadException>(storageCallable);
        FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
        FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

        _executor.execute(entitlementTask);
        _executor.execute(quotaTask);
        _executor.execute(manifestTask);
        _executor.execute(metadataTask);

        try
        {
            // get() blocks until the quota request finishes. A failure inside a task arrives as an
            // ExecutionException and is handled below.
            boolean quotaAvailable = quotaTask.get();
            if(!quotaAvailable)
            {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = entitlementTask.get();
            checkForInterruption(true);
            if(_er == null)
            {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }

            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(storageSpaceCheckTask);
             checkForInterruption(true);
            FolioDownloadException fde = storageSpaceCheckTask.get();
            if(fde != null)
            {
                throw fde;
            }

            checkForInterruption(true);

            long totalSectionDownloadSize = 0;
            for(Section section : _getSectionQueue())
            {
                totalSectionDownloadSize += section.getDownloadSize();
            }

            // The total becomes the folio's download size. The requested total is set to the sum
            // of the queued section sizes only when no requested total exists yet, for example one
            // built up by addSection.
            updateProgress(getProgress().cloneForUpdate(
                _getFolio().getDownloadSize(),
                (getProgress().getTotalRequestedBytes() > 0) ? null : totalSectionDownloadSize,
                null, null, null,
                FolioDownloadProgress.State.METADATA));
            trackStartResume();

            FolioDescriptor fd = manifestTask.get();
            checkForInterruption(true);

            if(fd == null)
            {
                ManifestRetrievalFailedException mrfe = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }

            _getFolio().updateWith(_key, fd);
            checkForInterruption(true);

            fd = metadataTask.get();
            checkForInterruption(true);
            if(fd == null)
            {
                MetadataRetrievalFailedException mrfe = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }

            _getFolio().updateWith(_key, fd);
        }
        catch (ExecutionException e)
        {
            Throwable throwable = e.getCause();
            if(throwable instanceof IllegalArgumentException)
            {
                trackFailure(throwable);
                throw (IllegalArgumentException) throwable;
            }

            if(throwable instanceof ManifestRetrievalFailedException)
            {
                trackFailure(throwable);
                throw (ManifestRetrievalFailedException) throwable;
            }

            if(throwable instanceof MetadataRetrievalFailedException)
            {
                trackFailure(throwable);
                throw (MetadataRetrievalFailedException) throwable;
            }

            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
        }

         checkForInterruption(true);
        // The updated folio is saved on the executor, so the calling thread does not wait for the
        // database.
        _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _getFolio().persist();
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                        }
                    }
                });

        preDownloadExtra();
    }

    /**
     * This is a hook for subclasses. An override that skips this code must set
     * _preDownloadComplete itself, or doWork waits and reruns pre-download instead of processing
     * sections.
     */
    protected void preDownloadExtra()
    {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Returns an unstarted task; preDownload submits it to the executor. The metadata future below
     * works the same way.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    /**
     * The nonce from the entitlement response must be accepted by the distribution service before
     * the state becomes COMPLETED and the folio is marked installed and viewable.
     */
    protected void postDownload() throws FolioDownloadException
    {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        if(!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
        {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }
        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * Runs under this object's monitor. It first revisits the active sections, which are either
     * restored from storage or left there after a non-terminal failure: with no operation it
     * starts a download, with an inactive operation it watches and resumes it, and with a running
     * operation it only reattaches the handlers. It then fills the single slot from the queue,
     * drops sections the subclass now rejects, and persists. If the queue is empty, it returns
     * before persisting.
     */
    private void processQueue() throws InterruptedException
    {
        checkForInterruption(true);

        synchronized(this)
        {
            if(!_getActiveSections().isEmpty())
            {
                for(Section section : _getActiveSections())
                {
                    Operation activeOperation = section.getCurrentStateChangingOperation();
                    if(activeOperation == null)
                    {
                        downloadSection(section);
                    }
                    else if(!activeOperation.isActive())
                    {
                        watchOperation(section);
                        activeOperation.resume();
                    }
                    else
                    {
                        watchOperation(section);
                    }
                }
            }
           // With a capacity of one, the loop stops as soon as a section is active, or returns
           // once the queue is empty.
           while(_getActiveSections().size() < 1)
            {
                final Section toActivate;
                synchronized(_getSectionQueue())
                {
                    toActivate = _getSectionQueue().poll();
                }

                if(toActivate != null)
                {
                    // A rejected section has already been polled, so it is dropped from the queue
                    // for good.
                    if(shouldDownloadSection(toActivate))
                    {

                        _getActiveSections().add(toActivate);
                        Operation operation = toActivate.getCurrentStateChangingOperation();
                        if(operation == null)
                        {
                            downloadSection(toActivate);
                        }
                        else
                        {
                            watchOperation(toActivate);
                            operation.resume();
                        }
                    }
                }
                else
                {
                    // queue is empty, nothing left to persist here
                    return;
                }
            }
        }

        try
        {
            persist();
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * Handlers are attached only to BaseSectionDownload operations, so other operation types
     * neither report progress nor wake doWork.
     */
    protected void watchOperation(Section section)
    {

        Operation operation = section.getCurrentStateChangingOperation();
        if(operation instanceof BaseSectionDownload)
        {
            BaseSectionDownload sectionDownload = (BaseSectionDownload) operation;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * notify wakes a single waiter. Only the doWork thread waits on _workLock.
     */
    private void doMoreWork()
    {
        synchronized(_workLock)
        {
            _workLock.notify();
        }
    }

    /**
     * Copies the byte counts from the given progress into a fresh clone under _progressLock, so
     * the read of the current progress and the update happen as one step.
     */
    private void updateDownloadProgress(DownloadProgress progress)
    {
        //We use this with a synchronized block so that regardless of who asks, the result will be atomic and the calculations
        // preformed on the progress object will be stable
        synchronized (_progressLock)
        {
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
                    progress.getTotalBytes(),
                    null,
                    progress.getBytesDownloaded(),
                    progress.getBytesExtracted(),
                    progress.getBytesValidated(),
                    null
            );

            updateProgress(newProgress);
        }
    }

    /**
     * Arguments passed as null are the fields this call leaves unset; only the state is supplied.
     */
    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            // build the new progress
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
                    null,
                    null,
                    null,
                    null,
                    null,
                    state);
            updateProgress(newProgress);
        }
    }

    /**
     * Only the requested byte total is supplied, and every other field is passed as null.
     */
    protected void updateRequestedBytesProgress(long requestedBytes)
    {
        synchronized (_progressLock)
        {
            // build the new progress
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
                    null,
                    requestedBytes,
                    null,
                    null,
                    null,
                    null);
            updateProgress(newProgress);
        }
    }

    /**
     * A FAILED state while this thread is still running is treated as an illegal state. A pending
     * section failure pauses the download, is tracked as recoverable, and is rethrown, which ends
     * doWork through its catch block.
     */
    private void checkForFailure() throws Throwable
    {
        if(getState() == OperationState.FAILED)
        {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized(_exceptionLock)
        {
            if(_executionException != null)
            {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * The total is the folio's download size. The downloaded count is the progress of the active
     * section operations plus the full size of every installed section, for example 300 plus 1000
     * plus 2000 gives 3300. The current progress of each section operation is also recorded as the
     * base for later increments.
     */
    private void resetProgress()
    {
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long downloadedBytes = 0;

        for (Section section : _getActiveSections())
        {
            section.associateFolio(_getFolio());
            Operation operation = section.getCurrentStateChangingOperation();

            if (operation instanceof BaseSectionDownload)
            {
                BaseSectionDownload sectionDownload = (BaseSectionDownload) operation;
                BaseSectionDownload.Progress sectionProgress = sectionDownload.getProgress();

                downloadedBytes += sectionProgress.getBytesDownloaded();

                _operationProgress.put(sectionDownload, sectionProgress);
            }
        }

        for (Section section : _getFolio().getSections().values())
        {
            if (section.isInstalled())
            {
                downloadedBytes += section.getDownloadSize();
            }
        }

        progress.setBytesDownloaded(downloadedBytes);
        setProgress(progress);
    }

    /**
     * Saves only after the operation has started, so changes made before it starts do not create a
     * database row.
     */
    protected void persistIfStarted()
    {
        if (_started.get())
        {
            try
            {
                persist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }


    /**
     * Produces "title: productId: issueId" from the loaded folio.
     */
    public String getFolioName()
    {
        Folio folio = _getFolio();
        StringBuilder sb = new StringBuilder();
        sb.append(folio.getMagazineTitle());
        sb.append(": ");
        sb.append(folio.getProductId());
        sb.append(": ");
        sb.append(folio.getIssueId());

        return sb.toString();
    }
}
