/*
 * Persisted download operation for one section that also fires a signal once its high-priority
 * parts are finished. preDownloadSection saves the row, records the server version as installed,
 * refills the download queue with every uninstalled part and arms a flag if a high-priority part
 * is active or at the queue head. notifyOthersPartDone then dispatches the signal once that
 * condition clears. reprioritizeArticle suspends other active downloads, rebuilds the queue and
 * resumes with a single download slot. postConstruct registers the instance in the DAO object
 * cache and creates the signal, so the signal getter returns null until postConstruct has run.
 */
package is.today.restaurants.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.vo.DownloadPriority;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.persistence.Persistable;
import is.today.restaurants.persistence.PostConstruct;
import is.today.restaurants.signal.SignalFactory;

import java.sql.SQLException;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
//==============================================================================
//  Static Fields
//==============================================================================
    private static Dao<SectionDownload, String>         _dao = null;
//==============================================================================
//  Fields
//==============================================================================
    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
    /**
     * Armed in preDownloadSection and cleared right before the signal is dispatched, so each
     * arming yields at most one dispatch.
     */
    private boolean _shouldNotifyHighPriorityDone = false;

//==============================================================================
//  Static Methods
//==============================================================================
    public static Dao<SectionDownload, String> getDao() throws SQLException
    {
        // Created on the first call and then shared by every instance, because the field is
        // static.
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

//==============================================================================
//  Overridden Methods
//==============================================================================
    @Override
    protected void notifyOthersPartDone() {
        // Dispatches only while armed and once neither an active download nor the queue head is
        // high priority. Example: if the head is the article with index 0, nothing fires; once the
        // head is a LOW priority article with a nonzero index and nothing active is high priority,
        // the signal fires.
        if(_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
           // Cleared before dispatching, so a later part completion does not dispatch the signal
           // again.
           _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }

//==============================================================================
//  Constructors
//==============================================================================
    SectionDownload()
    {
    }
//==============================================================================
//  Methods
//==============================================================================
    boolean reprioritizeArticle(Article article)
    {
        // Returns false only when the folio is not viewable; it returns true even when nothing
        // changes, such as for an installed article or one already at the queue head.
        boolean result = true;
        if(!_getSection().getFolio().isViewable())
        {
            result = false;
        }
        else if(!article.isInstalled() && _downloadQueue.peek() != article)
        {
            _prioratizedArticle = article;
            synchronized(_activeDownloads)
            {
                boolean doArticle = false;
                // Each active download that is not the requested article, or whose operation is
                // missing, cancelled or suspended, has its operation suspended if one exists; the
                // requested article is kept only when its operation is running.
                for(FolioPart downloadItem : _activeDownloads)
                {
                    Operation currentOperation = downloadItem.getCurrentStateChangingOperation();
                    if(!downloadItem.equals(article) || currentOperation == null || currentOperation.isCancelled()
                        || currentOperation.isSuspended())
                    {
                        if(currentOperation != null)
                        {
                            currentOperation.suspend();
                        }
                    }
                    else
                    {
                        doArticle = true;
                    }
                }
                // The active set is emptied, and only the requested article is put back, and only
                // if it was kept above.
                _activeDownloads.clear();
                if(doArticle)
                {
                    if(!article.getCurrentStateChangingOperation().isActive())
                    {
                        article.getCurrentStateChangingOperation().resume();
                    }
                    _activeDownloads.add(article);
                }
            }
            synchronized(_downloadQueue)
            {
                // Paused while the queue is rebuilt from every uninstalled part in the section's
                // parts map.
                setState(OperationState.PAUSED);
                _downloadQueue.clear();
                for(FolioPart<?> part : getSection().getPartsMap().values())
                {
                    if(!part.isInstalled())
                    {
                        _downloadQueue.add(part);
                    }
                }
            }
            // Caps simultaneous part downloads at one, then resume() restarts the paused
            // operation.
            NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
            resume();
        }
        return result;
    }

    @Override
    public void postConstruct()
    {
        // An object without an id is not put in the cache, because the id is the cache key.
        if(getId() != null)
        {
            try
            {
                ((ModelObjectCache) SectionDownload.getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
            }
        }
        super.postConstruct();
        // Created after super.postConstruct, so getPriorityDownloadDoneSignal returns null before
        // this runs.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
    {
        return _highPriorityDoneSignal;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

//==============================================================================
//  BaseSectionDownloadImplementation Implementation
//==============================================================================
    @Override
    protected void preDownloadSection()
    {
        try
        {
            try
            {
                // Persisting happens first; if it throws SQLException, the version update and
                // queue refill are skipped and the error is only logged.
                persist();
                _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

                // Locks are taken in the order active downloads, then queue, the same order
                // hasHighPriorityPart uses when it is called inside.
                synchronized(_activeDownloads)
                {
                    synchronized(_downloadQueue)
                    {
                        _downloadQueue.clear();
                        for(FolioPart<?> part : getSection().getPartsMap().values())
                        {
                            if(!part.isInstalled())
                            {
                                _downloadQueue.add(part);
                            }
                        }
                        // Armed from the state just built; for example, if the first uninstalled
                        // part is an OtherFolioPart, the flag becomes true.
                        _shouldNotifyHighPriorityDone = hasHighPriorityPart();
                    }
                }
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
            }
        }
        finally
        {
        }
    }

    /**
     * Checks every active download under its lock, but only the head of the queue (peek), not the
     * whole queue; with no active downloads and an empty queue it returns false.
     */
    private boolean hasHighPriorityPart() {
        synchronized(_activeDownloads) {
            for (FolioPart<?> activeDownload : _activeDownloads) {
                if(isHighPriorityPart(activeDownload)) {
                    return true;
                }
            }
        }

        FolioPart<?> part = _getDownloadQueue().peek();
        return part != null && isHighPriorityPart(part);
    }

    /**
     * A part counts as high priority if its priority is HIGH, if it is any OtherFolioPart, or if
     * it is the article with index 0.
     */
    private boolean isHighPriorityPart(FolioPart<?> part) {
        return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
               part instanceof OtherFolioPart ||
               (part instanceof Article && ((Article)part).getIndex() == 0);
    }
}
