package is.today.restaurants.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.exceptions.OperationException;
import is.today.restaurants.library.operation.exceptions.SectionDownloadException;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.persistence.Persistable;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.persistence.PostConstruct;
import is.today.restaurants.signal.Signal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Persisted, resumable download of one section. The section's parts are queued by download
 * priority (a prioritized article goes first) and fetched by at most NUM_SIMULTANEOUS_PART_DOWNLOADS
 * PartDownloads at a time. Pause, resume, cancel and suspend are passed on to the running parts.
 * When a part fails, the other running parts finish and the work ends with a non-terminal
 * SectionDownloadException, so the owner can resume it; when all parts succeed the section is
 * marked installed.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct
{
//==============================================================================
//  Static Fields
//==============================================================================
    static @Inject PersistenceManager _persistenceManager;

    /**
     * How many parts download at the same time unless an article was prioritized.
     */
    private static final int DEFAULT_SIMULTANEOUS_PART_DOWNLOADS = 3;

    /**
     * The longest wait for a part to finish before the queue is looked at again, in ms. A part
     * whose previous operation is still being removed is retried after it.
     */
    private static final long WORK_WAIT_TIMEOUT = 1000L;

//==============================================================================
//  Fields
//==============================================================================
    @Inject PersistenceUtils _persistenceUtils;
    @Inject OperationFactory _operationFactory;

    /**
     * Stored as the section's id in column sectionId; _getSection loads the full section on first
     * use.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    /**
     * Base64 of the serialized part queue followed by the active parts.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayList<FolioPart<?>>();

    /**
     * Taken from the queue before any other part; cleared once it is installed.
     */
    protected Article _prioratizedArticle = null;

    /**
     * SectionDownload.reprioritizeArticle lowers it to 1 so a prioritized article downloads alone;
     * it goes back to the default once that article is installed.
     */
    protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = DEFAULT_SIMULTANEOUS_PART_DOWNLOADS;

    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private final Object _persistenceLock = new Object();
    private final Object _workLock = new Object();

    /**
     * Failures of the parts of the current run, thrown together as one SectionDownloadException.
     */
    private final List<Throwable> _partFailures = new ArrayList<Throwable>();

    /**
     * Adds what a part downloaded, validated or extracted since its last report to the section's
     * totals. For example, a part that reported 400 bytes and now reports 1000 adds 600.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            PartDownload.Progress partProgress = operation.getProgress();
            if(partProgress == null)
            {
                return;
            }

            synchronized(_progressLock)
            {
                PartDownload.Progress previous = Progress._partProgressMap.put((FolioPart<?>) operation.getOwner(), partProgress);
                Progress progress = getProgress().clone();
                progress._bytesDownloaded += partProgress.getBytesDownloaded() - (previous == null ? 0 : previous.getBytesDownloaded());
                progress._bytesValidated += partProgress.getBytesValidated() - (previous == null ? 0 : previous.getBytesValidated());
                progress._bytesExtracted += partProgress.getBytesExtracted() - (previous == null ? 0 : previous.getBytesExtracted());
                updateProgress(progress);
            }
        }
    };

    /**
     * A part's download is over: it leaves the active set, a failure is recorded, and the work loop
     * is woken to start the next part.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            operation.getProgressSignal().remove(_partProgressHandler);
            operation.getWorkDoneSignal().remove(_partDoneHandler);

            FolioPart<?> part = (FolioPart<?>) operation.getOwner();
            synchronized(_activeDownloads)
            {
                _activeDownloads.remove(part);
            }

            if(operation.getState() == OperationState.FAILED)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Download of part [%s] in %s failed: %s", part.getId(), _getSection(), operation.getThrowable());
                synchronized(_partFailures)
                {
                    _partFailures.add(operation.getThrowable());
                }
            }
            else if(operation.getState() == OperationState.COMPLETED)
            {
                if(part == _prioratizedArticle)
                {
                    _prioratizedArticle = null;
                    NUM_SIMULTANEOUS_PART_DOWNLOADS = DEFAULT_SIMULTANEOUS_PART_DOWNLOADS;
                }
                notifyOthersPartDone();
            }
            else if(!part.isInstalled())
            {
                synchronized(_downloadQueue)
                {
                    if(!_downloadQueue.contains(part))
                    {
                        _downloadQueue.add(part);
                    }
                }
            }

            doMoreWork();
        }
    };

    /**
     * Wakes the work loop once a previous operation of a queued part has been removed from it.
     */
    private final Signal.Handler<Operation<?>> _partOperationRemovedHandler = new Signal.Handler<Operation<?>>()
    {
        @Override
        public void onDispatch(Operation<?> operation)
        {
            doMoreWork();
        }
    };

//==============================================================================
//  Constructors
//==============================================================================
    protected BaseSectionDownload()
    {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        // A failed section stays with its owner so the folio download can resume it.
        _isFailureTerminal = false;
    }

//==============================================================================
//  Abstract Methods
//==============================================================================
    /**
     * Runs first in every pass of doWork, before the queue and progress are built.
     */
    protected abstract void preDownloadSection();

    public abstract Dao<T, String> getInternalDao() throws SQLException;

//==============================================================================
//  Hooks
//==============================================================================
    /**
     * Called after each part that was downloaded and installed.
     */
    protected void notifyOthersPartDone()
    {
    }

    /**
     * Queues every part of the section that is not installed and not already running, and starts
     * the progress from the installed parts. An uninstalled part's earlier progress is forgotten, so
     * its next report counts in full.
     */
    protected void createQueuesAndProgress()
    {
        synchronized(_activeDownloads)
        {
            synchronized(_downloadQueue)
            {
                for(FolioPart<?> part : _getSection().getPartsMap().values())
                {
                    if(!part.isInstalled())
                    {
                        Progress._partProgressMap.remove(part);
                        if(!_activeDownloads.contains(part) && !_downloadQueue.contains(part))
                        {
                            _downloadQueue.add(part);
                        }
                    }
                }
            }
        }

        updateProgress(createProgressFromInstalledParts());
    }

//==============================================================================
//  Operation Implementation
//==============================================================================
    @Override
    protected void doWork() throws Throwable
    {
        if(_getSection() == null)
        {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }
        if(!_haveLoadedSection.get())
        {
            throw new IllegalStateException("Unable to load section " + _section.getLocalStorageId() + " for " + getClass().getSimpleName());
        }

        synchronized(_partFailures)
        {
            _partFailures.clear();
        }

        reconcileActiveDownloads();
        preDownloadSection();
        createQueuesAndProgress();
        persistQuietly();

        while(true)
        {
            checkForInterruption();

            boolean failed;
            synchronized(_partFailures)
            {
                failed = !_partFailures.isEmpty();
            }

            // After a failure no new part starts; the running ones are allowed to finish.
            if(!failed)
            {
                startPartDownloads();
            }

            boolean idle;
            synchronized(_activeDownloads)
            {
                idle = _activeDownloads.isEmpty() && (failed || _getDownloadQueue().isEmpty());
            }
            if(idle)
            {
                break;
            }

            synchronized(_workLock)
            {
                _workLock.wait(WORK_WAIT_TIMEOUT);
            }
        }

        synchronized(_partFailures)
        {
            if(!_partFailures.isEmpty())
            {
                persistQuietly();
                throw new SectionDownloadException("Failed to download " + _partFailures.size() + " part(s) of " + _getSection(),
                    new ArrayList<Throwable>(_partFailures));
            }
        }

        _getSection().setInstalled(_key, true);
        _getSection().persist();
    }

    @Override
    public boolean pause()
    {
        if(super.pause())
        {
            for(Operation<?> operation : getActivePartOperations())
            {
                operation.pause();
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean resume()
    {
        boolean result = super.resume();
        // Only paused parts are woken; a finished part operation must not be started again.
        for(Operation<?> operation : getActivePartOperations())
        {
            if(operation.isPaused())
            {
                operation.resume();
            }
        }
        doMoreWork();
        return result;
    }

    @Override
    public boolean cancel()
    {
        if(super.cancel())
        {
            for(Operation<?> operation : getActivePartOperations())
            {
                operation.cancel();
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend()
    {
        if(super.suspend())
        {
            for(Operation<?> operation : getActivePartOperations())
            {
                operation.suspend();
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    protected void cleanUp()
    {
        // Cancelling stops the running parts, which delete their temp files themselves.
        for(Operation<?> operation : getActivePartOperations())
        {
            operation.cancel();
        }
    }

    @Override
    protected void triggerCompletion(boolean removeFromQueue) throws OperationException
    {
        super.triggerCompletion(removeFromQueue);

        // The row is kept only for a failure that stays with its owner, so it can be resumed after
        // a restart. Every other completion deletes it.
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
     * Built from the section's installed parts when nothing has reported progress yet, e.g. for an
     * operation restored from the database.
     */
    @Override
    public Progress getProgress()
    {
        synchronized(_progressLock)
        {
            if(super.getProgress() == null && _getSection() != null)
            {
                setProgress(createProgressFromInstalledParts());
            }
            return super.getProgress();
        }
    }

    /**
     * The total is the section's download size; each installed part counts in full as downloaded,
     * validated and extracted.
     */
    private Progress createProgressFromInstalledParts()
    {
        long totalSize = 0L;
        long installedSize = 0L;
        for(FolioPart<?> part : _getSection().getPartsMap().values())
        {
            long size = Math.max(0L, part.getDownloadSize());
            totalSize += size;
            if(part.isInstalled())
            {
                installedSize += size;
            }
        }
        Progress progress = new Progress(_getSection(), totalSize);
        progress._bytesDownloaded = installedSize;
        progress._bytesValidated = installedSize;
        progress._bytesExtracted = installedSize;
        return progress;
    }

//==============================================================================
//  Persistence
//==============================================================================
    public void persist() throws SQLException
    {
        // Once unpersist has run this is a no-op, so a deleted row is never written again.
        if(!_unpersisted.get())
        {
            List<Collection<? extends FolioPart<?>>> queues = new ArrayList<Collection<? extends FolioPart<?>>>(2);
            // The queue is written first and the active parts second; loadSerializedPersistenceData
            // reads them back in the same order.
            queues.add(0, _getDownloadQueue());
            queues.add(1, _getActiveDownloads());
            try
            {
                _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(queues);
            }
            catch(IOException e)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the part collections for [%s]", this);
            }

            synchronized(_persistenceLock)
            {
                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    public void unpersist() throws SQLException
    {
        // getAndSet lets only the first call delete the row; a failed delete lets a later call retry.
        if(!_unpersisted.getAndSet(true))
        {
            synchronized(_persistenceLock)
            {
                try
                {
                    getInternalDao().delete((T) this);
                }
                catch(SQLException e)
                {
                    _unpersisted.set(false);
                    throw e;
                }
            }
        }
    }

    private void persistQuietly()
    {
        try
        {
            persist();
        }
        catch(SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
        }
    }

//==============================================================================
//  Accessors
//==============================================================================
    public void setSection(Section section)
    {
        _section = section;
        // Marks the section loaded so _getSection does not query it again.
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection()
    {
        return _getSection();
    }

    /**
     * A section restored from the database holds only its id; the full section is loaded by that
     * id on first access.
     */
    protected Section _getSection()
    {
        synchronized(_haveLoadedSection)
        {
            if(!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    if(section != null)
                    {
                        _section = section;
                    }
                }
                catch(SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                    _haveLoadedSection.set(false);
                }
            }
        }
        return _section;
    }

    protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue()
    {
        loadSerializedPersistenceData();
        return _downloadQueue;
    }

    protected Collection<FolioPart<?>> _getActiveDownloads()
    {
        loadSerializedPersistenceData();
        return _activeDownloads;
    }

//==============================================================================
//  Methods
//==============================================================================
    /**
     * Fills the free download slots from the queue, the prioritized article first. A part whose
     * previous operation has not been removed yet goes back to the queue until it is.
     */
    private void startPartDownloads()
    {
        synchronized(_activeDownloads)
        {
            synchronized(_downloadQueue)
            {
                List<FolioPart<?>> deferred = new ArrayList<FolioPart<?>>();
                while(_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS)
                {
                    FolioPart<?> part = pollNextPart();
                    if(part == null)
                    {
                        break;
                    }
                    if(part.isInstalled() || _activeDownloads.contains(part))
                    {
                        continue;
                    }

                    Operation current = part.getCurrentStateChangingOperation();
                    if(current == null)
                    {
                        PartDownload partDownload = _operationFactory.createPartDownload(part);
                        watchPartDownload(partDownload);
                        _activeDownloads.add(part);
                        try
                        {
                            partDownload.start(_executor);
                        }
                        catch(DoubleStartException e)
                        {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                        }
                    }
                    else if(current instanceof PartDownload && !current.isDone())
                    {
                        // A part download that is still running, e.g. the article kept by
                        // reprioritizeArticle, is watched again instead of being replaced.
                        watchPartDownload((PartDownload) current);
                        _activeDownloads.add(part);
                        if(current.isPaused())
                        {
                            current.resume();
                        }
                    }
                    else
                    {
                        current.getRemovedSignal().addOnce(_partOperationRemovedHandler);
                        deferred.add(part);
                    }
                }
                _downloadQueue.addAll(deferred);
            }
        }
    }

    private FolioPart<?> pollNextPart()
    {
        Article article = _prioratizedArticle;
        if(article != null && _downloadQueue.remove(article))
        {
            return article;
        }
        return _downloadQueue.poll();
    }

    private void watchPartDownload(PartDownload partDownload)
    {
        partDownload.getProgressSignal().add(_partProgressHandler);
        partDownload.getWorkDoneSignal().add(_partDoneHandler);
    }

    /**
     * Drops from the active set the parts whose download is no longer running, e.g. after a
     * failed pass or a restart, and queues them again if they are not installed.
     */
    private void reconcileActiveDownloads()
    {
        synchronized(_activeDownloads)
        {
            synchronized(_downloadQueue)
            {
                for(Iterator<FolioPart<?>> it = _getActiveDownloads().iterator(); it.hasNext();)
                {
                    FolioPart<?> part = it.next();
                    Operation<?> current = part.getCurrentStateChangingOperation();
                    if(current instanceof PartDownload && !current.isDone())
                    {
                        watchPartDownload((PartDownload) current);
                        _downloadQueue.remove(part);
                    }
                    else
                    {
                        it.remove();
                        Progress._partProgressMap.remove(part);
                        if(!part.isInstalled() && !_downloadQueue.contains(part))
                        {
                            _downloadQueue.add(part);
                        }
                    }
                }
            }
        }
    }

    private List<Operation<?>> getActivePartOperations()
    {
        List<Operation<?>> operations = new ArrayList<Operation<?>>();
        synchronized(_activeDownloads)
        {
            for(FolioPart<?> part : _activeDownloads)
            {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if(operation instanceof PartDownload)
                {
                    operations.add(operation);
                }
            }
        }
        return operations;
    }

    private void doMoreWork()
    {
        synchronized(_workLock)
        {
            _workLock.notifyAll();
        }
    }

    /**
     * The flag is set before reading, so a failed read is logged once and the collections keep
     * what was read so far.
     */
    private void loadSerializedPersistenceData()
    {
        synchronized(_haveLoadedQueues)
        {
            if(!_haveLoadedQueues.getAndSet(true))
            {
                try
                {
                    if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
                    {
                        byte[] serializedBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedBytes));
                        Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>()
                        {
                            @Override
                            public FolioPart<?> queryForId(String id) throws SQLException
                            {
                                return FolioPart.queryForId(id);
                            }
                        };

                        synchronized(_activeDownloads)
                        {
                            synchronized(_downloadQueue)
                            {
                                _persistenceUtils.readPersistedObjectCollection(ois, _downloadQueue, partQueryable);
                                _persistenceUtils.readPersistedObjectCollection(ois, _activeDownloads, partQueryable);
                            }
                        }
                        ois.close();
                    }
                }
                catch(IOException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
                catch(SQLException e)
                {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

//==============================================================================
//  Inner Classes
//==============================================================================
    /**
     * Running totals of a section download, all in download (compressed) bytes: an installed part
     * counts in full in each of the three.
     */
    public static class Progress implements Cloneable
    {
        /**
         * The last progress each part reported, shared by all section downloads so a part's bytes
         * are counted once even when its download moves between them.
         */
        static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        private final Section _section;
        private final long _totalBytes;
        long _bytesDownloaded = 0L;
        long _bytesValidated = 0L;
        long _bytesExtracted = 0L;

        public Progress(Section section, long totalBytes)
        {
            _section = section;
            _totalBytes = totalBytes;
        }

        public long getBytesDownloaded()
        {
            return _bytesDownloaded;
        }

        public long getBytesValidated()
        {
            return _bytesValidated;
        }

        public long getBytesExtracted()
        {
            return _bytesExtracted;
        }

        @Override
        public Progress clone()
        {
            Progress clone = new Progress(_section, _totalBytes);
            clone._bytesDownloaded = _bytesDownloaded;
            clone._bytesValidated = _bytesValidated;
            clone._bytesExtracted = _bytesExtracted;
            return clone;
        }
    }
}
