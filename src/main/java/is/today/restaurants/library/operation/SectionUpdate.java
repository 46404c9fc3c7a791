/*
 * Persisted section operation that updates an already installed section. When
 * createQueuesAndProgress runs in the ACTIVE state, it sorts each part into one case: parts gone
 * from the server are orphaned, installed current parts count as complete, updatable installed
 * parts are replaced by fresh parts made by FolioFactory, and never-installed parts are queued.
 * The orphaned and new lists are written into a database column on persist and read back lazily on
 * first access. getSectionBackupInfo exposes both lists. postConstruct registers the instance in
 * the DAO object cache.
 */
package is.today.restaurants.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.vo.ArticleInstallationDescriptor;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
//==============================================================================
//  Static Fields
//==============================================================================
    private static Dao<SectionUpdate, String>           _dao = null;
//==============================================================================
//  Fields
//==============================================================================
    @Inject FolioFactory _folioFactory;
    /**
     * Holds a Base64 string of two collections written in a fixed order, orphaned parts then new
     * parts; loadSerializedData reads them back in that same order.
     */
    protected @DatabaseField(columnName = "serializedUpdatedParts") String _serializedUpdatedParts;
    /**
     * Set to true before any read is tried, so the load is tried once per instance, even when it
     * fails.
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
    /**
     * Filled either by createQueuesAndProgress or from the serialized column; always read through
     * _getOrphanedParts so a lazy load happens first.
     */
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
    private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

//==============================================================================
//  Static Methods
//==============================================================================
    public static Dao<SectionUpdate, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

//==============================================================================
//  Constructors
//==============================================================================
    SectionUpdate()
    {
    }

//==============================================================================
//  Overridden Methods
//==============================================================================
    @Override
    public void postConstruct()
    {
        if(getId() != null)
        {
            try
            {
                ((ModelObjectCache) SectionUpdate.getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(),
                    this);
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public void persist() throws SQLException
    {
        // Serializes only when at least one list is non-empty; otherwise the column keeps its
        // earlier value. The row itself is still written by super.persist.
        if(_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(),
                getSection());
            ArrayList objectsToSerialize = new ArrayList(2);
            // Index 0 is the orphaned list and index 1 the new list; this order must match the
            // reads in loadSerializedData.
            objectsToSerialize.add(0, _getOrphanedParts());
            objectsToSerialize.add(1, _getNewParts());
            try
            {
                _serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(objectsToSerialize);
            }
            catch(IOException e)
            {
                // On IOException the column keeps its previous contents and the row is still
                // persisted.
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]",
                    this);
            }
        }
        super.persist();
    }

//==============================================================================
//  Accessors
//==============================================================================
    public SectionBackupInfo getSectionBackupInfo()
    {
        // Passes the live lists, not copies, so later changes to either list show through the
        // returned object.
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

//==============================================================================
//  Overridden Methods
//==============================================================================
    @Override
    protected void createQueuesAndProgress()
    {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
        // Outside the ACTIVE state the base class builds queues and progress; only an active
        // update gets the replace-and-orphan pass below.
        if(getState() != OperationState.ACTIVE)
        {
            super.createQueuesAndProgress();
        }
        else
        {
            long totalSize = 0L;
            long bytesDownloaded = 0L;
            long bytesValidated = 0L;
            long bytesExtracted = 0L;
            SignalingMap<String, FolioPart<?>> partsMap = getSection().getPartsMap();
            FolioPart<?> part = null;
            synchronized(_downloadQueue)
            {
                ArrayList<FolioPart<?>> partsToOrphan = new ArrayList<FolioPart<?>>();
                ArrayList<FolioPart<?>> partsToAdd = new ArrayList<FolioPart<?>>();
                for(Iterator<FolioPart<?>> partIt = partsMap.values().iterator(); partIt.hasNext();)
                {
                    part = partIt.next();

                    // orphan the part if it is no longer in the server-side version
                    if(part.getCurrentServerVersion() == -1)
                    {
                        partsToOrphan.add(part);
                        continue;
                    }

                    // Every part except orphaned ones counts toward the total size. Example: an
                    // installed, current part of 100 bytes plus a never-installed part of 50 bytes
                    // gives a total of 150, with downloaded, validated and extracted each at 100.
                    totalSize += part.getDownloadSize();
                    if(part.isInstalled() && !part.canUpdate())
                    {
                        bytesDownloaded += part.getDownloadSize();
                        bytesValidated += part.getDownloadSize();
                        bytesExtracted += part.getDownloadSize();
                    }
                    else if(part.getInstalledVersion() > -1)
                    {
                        // The old part's progress entry is dropped, because the part is about to
                        // be replaced.
                        Progress._partProgressMap.remove(part);

                        // add a new part based on the old part
                        FolioPart<?> newPart = null;
                        // The replacement is built from a descriptor of the old part; for an
                        // OtherFolioPart, the old directory is renamed to a backup first.
                        ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
                        if(part instanceof Article)
                        {
                            newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
                        }
                        else if(part instanceof OtherFolioPart)
                        {
                            backupOtherFolioPartDir(part);
                            newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
                        }

                        DpsLog.d(DpsLogCategory.DOWNLOAD,
                            "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
                            part.getLocalStorageId(), newPart.getLocalStorageId());

                        // The old part is orphaned below, and its replacement is queued in its
                        // place.
                        partsToOrphan.add(part);
                        partsToAdd.add(newPart);
                    }
                    else
                    {
                        // Reached by parts with no installed version (installed version at or
                        // below -1), which are queued as they are.
                        partsToAdd.add(part);
                    }
                }

                // Each orphaned part is marked orphaned and persisted; an SQLException is logged
                // and the loop goes on, so one failure does not stop the others.
                for(Iterator<FolioPart<?>> it = partsToOrphan.iterator(); it.hasNext();)
                {
                    part = it.next();
                    part.orphan();
                    try
                    {
                        part.persist();
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    BaseSectionDownload.Progress._partProgressMap.remove(part);
                }
                // The getter first loads any serialized lists, so these parts are appended to
                // whatever was restored.
                _getOrphanedParts().addAll(partsToOrphan);

                for(Iterator<FolioPart<?>> it = partsToAdd.iterator(); it.hasNext();)
                {
                    part = it.next();
                    part.associateSection(_getSection(), true);
                    part.associateFolio(_getSection().getFolio());

                    // A part already queued or already downloading is not added again.
                    if(!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
                    {
                        _getDownloadQueue().add(part);
                    }

                    try
                    {
                        part.persist();
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    BaseSectionDownload.Progress._partProgressMap.remove(part);
                }
                _getNewParts().addAll(partsToAdd);
                // The folio's article list is re-sorted by index, using the folio's right-binding
                // setting for the comparison.
                Collections.sort(_getSection().getFolio().getArticles(),
                    new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
            }

            // Progress starts from the byte counts gathered above and is then published through
            // updateProgress.
            BaseSectionDownload.Progress progress = new BaseSectionDownload.Progress(_getSection(), totalSize);
            progress._bytesDownloaded = bytesDownloaded;
            progress._bytesValidated = bytesValidated;
            progress._bytesExtracted = bytesExtracted;
            updateProgress(progress);
        }
    }

    @Override
    protected void preDownloadSection()
    {
        try
        {
            try
            {
                // Persisting first stores the serialized part lists; if it throws SQLException,
                // the installed version is not updated and the error is only logged.
                persist();
                _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s",
                    e.toString());
            }
        }
        finally
        {
        }
    }

//==============================================================================
//  Methods
//==============================================================================
    /**
     ** Return the list of orphaned parts.
     ** @return list of orphaned parts
     */
    private ArrayList<FolioPart<?>> _getOrphanedParts()
    {
        loadSerializedData();
        return _orphanedParts;
    }

    /**
     ** Return the list of new parts.
     ** @return list of new parts
     */
    private ArrayList<FolioPart<?>> _getNewParts()
    {
        loadSerializedData();
        return _newParts;
    }

    /**
     * Reads only when the column is non-empty and both lists are still empty, so lists already
     * filled in memory are never overwritten. SQL and IO errors are logged as warnings, and since
     * the flag stays set, the lists stay as they are.
     */
    private void loadSerializedData()
    {
        synchronized(_haveLoadedSerializedData)
        {
            if(!_haveLoadedSerializedData.getAndSet(true))
            {
                try
                {
                    synchronized(_orphanedParts)
                    {
                        synchronized(_newParts)
                        {
                            if(_serializedUpdatedParts != null &&
                                _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 &&
                                _newParts.size() == 0)
                            {
                                // The column is Base64-decoded into an object stream, from which
                                // both collections are read in order.
                                byte[] data = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);

                                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));

                                // Resolves each persisted part id back to a part through
                                // FolioPart.queryForId.
                                Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>()
                                {
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException
                                    {
                                        return FolioPart.queryForId(id);
                                    }
                                };

                                _persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, partQueryable);
                                _persistenceUtils.readPersistedObjectCollection(ois, _newParts, partQueryable);
                                ois.close();
                            }
                        }
                    }
                }
                catch(SQLException e)
                {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
                }
                catch(IOException e)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    /**
     * Only an OtherFolioPart whose root is an existing directory is touched. The directory is
     * renamed to the same path with TEMP_BACKUP appended, for example /a/part becomes
     * /a/partTEMP_BACKUP, and only after a successful rename is the part's root pointed at the new
     * path; a failed rename leaves the root unchanged and logs a warning.
     */
    private void backupOtherFolioPartDir(FolioPart<?> part)
    {
        if(part instanceof OtherFolioPart)
        {
            File oldFile = part.getRoot();
            if(oldFile != null) {
                try
                {
                    if(oldFile.isDirectory())
                    {
                        // rename the part's directory to a backup directory
                        File newFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", part.getRoot().getAbsolutePath(), newFile.getAbsolutePath());
                        if(oldFile.renameTo(newFile))
                        {
                            // now we update the root value to new file.
                            ((OtherFolioPart)part).setRoot(_key, newFile);
                        }
                        else
                        {
                            DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
                        }
                    }
                }
                catch(SecurityException e)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", oldFile.getAbsolutePath());
                }
                catch(NullPointerException e)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", oldFile.getAbsolutePath());
                }

            }

        }
    }

//==============================================================================
//  Inner Classes
//==============================================================================
    public static class SectionBackupInfo
    {
//==============================================================================
//  Fields
//==============================================================================
        private ArrayList<FolioPart<?>>                     _orphanedParts;
        private ArrayList<FolioPart<?>>                     _newParts;

//==============================================================================
//  Constructors
//==============================================================================
        SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
        {
            // Keeps the references it is given; SectionUpdate passes its own live lists.
            _orphanedParts = orphanedParts;
            _newParts = newParts;
        }

//==============================================================================
//  Accessors
//==============================================================================
        public ArrayList<FolioPart<?>> getOrphanedParts()
        {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts()
        {
            return _newParts;
        }
    }
}
