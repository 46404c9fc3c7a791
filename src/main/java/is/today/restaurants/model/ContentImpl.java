/*
 * Abstract base for content items stored as ORMLite rows keyed by a local storage id. It tracks
 * installed and server versions, an installed flag, temp and root files, the operations under way
 * and at most one state-changing Operation. A read/write lock guards the fields. Each mutator
 * takes the write lock, snapshots the derived canDownload/canArchive/canUpdate flags, changes
 * state and clears _persisted. After unlocking it dispatches a list of PropertyChange through
 * _changedSignal. Changes need the current ModificationKey, which a registered state-changing
 * operation receives. postConstruct must run before any dispatch, since it creates the signal.
 */
package is.today.restaurants.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.persistence.PostConstruct;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {

    /**
     * Marker type: passing NEW_INSTANCE selects the constructor for a brand-new item rather than
     * the no-arg one, which treats the object as already matching storage.
     */
    protected static class NewInstanceKey {}
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    ContentImpl() {
        _persisted.set(true);
    }

    /**
     * Puts this object into the DAO's object cache under its local storage id; it assumes the
     * DAO's cache is a ModelObjectCache, and a SQLException is only logged.
     */
    protected void addToCache(Class<T> clazz) {
        try {
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(clazz, _localStorageId, getTyped());
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /**
     * A new item gets a random UUID as its id and has no stored operation to load, so the lazy
     * load is marked done. _persisted is false so the first persist inserts the row.
     */
    public ContentImpl(NewInstanceKey newKey) {
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        // Once set, shouldPostConstruct returns false, so callers that check it won't recreate the
        // signal and lose its listeners.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    /**
     * Returns the live map itself, not a copy; the read lock only covers reading the reference.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {

        _readLock.lock();

        try {

            return _currentOperations;
        }

        finally {

            _readLock.unlock();
        }
    }
    public Operation<?> getCurrentStateChangingOperation() {

        return _getCurrentStateChangingOperation();
    }

    /**
     * On the first call only, it replaces the stored operation reference with the full Operation
     * loaded by its id. It sets this item as the owner and adds it to _currentOperations.
     * getAndSet inside the synchronized block lets exactly one thread do this. A null load clears
     * the operation. After a SQLException the flag stays true, so the load is not retried. Taking
     * the read lock is allowed even when callers already hold the write lock.
     */
    protected Operation<?> _getCurrentStateChangingOperation() {

        synchronized (_haveLoadedCurrentStateChangingOperation) {

            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {

                if (_currentStateChangingOperation != null) {

                    try {
                        _currentStateChangingOperation = Operation.getOperationById(this,
                                _currentStateChangingOperation.getId());

                        if(_currentStateChangingOperation != null){

                            _currentStateChangingOperation.setOwner(this);
                            _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                        }
                    }
                    catch (SQLException e) {

                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }

        _readLock.lock();

        try {

            return _currentStateChangingOperation;
        }

        finally {

            _readLock.unlock();
        }
    }

    /**
     * Adds any operation to _currentOperations by id. A state-changing one also becomes current
     * and receives the modification key. The change is persisted in the background, and listeners
     * are notified only after the write lock is released.
     */
    @Override
    public void registerOperation(Operation<?> operation) {

        List<PropertyChange<T>> changes = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();

        try {

            oldValues = getCalculatedPropertyValues();

            if (operation.isStateChanging()) {

                Operation<?> currentStateChanger = _getCurrentStateChangingOperation();

                // A different current operation blocks the new one unless it is the same object or
                // has the same id; the exception still unlocks in finally and dispatches nothing,
                // since changes is null.
                if ((currentStateChanger != null) && !currentStateChanger.equals(operation) &&
                        !currentStateChanger.getId().equals(operation.getId())) {

                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists");
                }

                // Compared by reference, so re-registering an equal-id but different instance
                // replaces the stored one and reports a change.
                if (_getCurrentStateChangingOperation() != operation) {

                    _currentStateChangingOperation = operation;
                    _persisted.set(false);

                    changes = PropertyChange.createList(getTyped(), "currentStateChangingOperation",
                            null, _getCurrentStateChangingOperation());
                }

                // The key goes to the operation even when it was already current, so a reloaded
                // instance can still modify this item.
                operation.provideKey(modificationKey);

                if (changes != null) {

                    // Runs on the executor, so the row write waits for this write lock to be
                    // released before its read lock is granted.
                    backgroundPersist();
                }
            }

            _currentOperations.put(operation.getId(), operation);
        }
        finally {

            _writeLock.unlock();

            if (changes != null) {

                // Derived flags are recomputed after unlocking and compared with the snapshot;
                // e.g. registering a download makes canDownload go true→false, which joins the
                // list.
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    private void backgroundPersist(){

        // persist is wrapped in a FutureTask with a null result; a SQLException is logged on the
        // executor thread and not reported back to the caller.
        FutureTask<?> persistenceTask = new FutureTask(new Runnable(){

            @Override
            public void run(){

                try{

                    persist();
                }
                catch(SQLException e){

                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);

        _executor.execute(persistenceTask);
    }

    /**
     * Removes the operation from _currentOperations. If it was the state-changing one, it is
     * cleared and a fresh ModificationKey is created, so the finished operation's key no longer
     * passes validateKey. The item is persisted synchronously afterwards; persist writes only when
     * something is dirty.
     */
    @Override
    public void operationComplete(Operation<?> operation) {

        List<PropertyChange<T>> changes = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();

        try {

            oldValues = getCalculatedPropertyValues();

            _currentOperations.remove(operation.getId());

            if (_getCurrentStateChangingOperation() == operation) {

                _currentStateChangingOperation = null;
                _persisted.set(false);
                modificationKey = new ModificationKey();

                changes = PropertyChange.createList(getTyped(), "currentStateChangingOperation",
                        operation, null);
            }
        }
        finally {

            _writeLock.unlock();

            if (changes != null) {

                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {

            persist();
        }
        catch (SQLException e) {

            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion() {

        _readLock.lock();

        try {

            return _currentServerVersion;
        }

        finally {

            _readLock.unlock();
        }
    }

    /**
     * Setting the server version to -1 makes canUpdate false. The change is dispatched every time,
     * even when the value was already -1, and the key is checked before locking.
     */
    public void markForDeletion(ModificationKey modificationKey) {

        if (!validateKey(modificationKey)) {

            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        int oldVal = _currentServerVersion;

        Queue<Object> oldValues = null;
        try {

            oldValues = getCalculatedPropertyValues();
            _currentServerVersion = -1;
            _persisted.set(false);
       }

        finally {

            _writeLock.unlock();

            List<PropertyChange<T>> changes = PropertyChange.createList(getTyped(), "currentServerVersion", oldVal,
                    _currentServerVersion);
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {

        _readLock.lock();

        try {

            return _installedVersion;
        }

        finally {

            _readLock.unlock();
        }
    }

    public boolean isInstalled() {

        _readLock.lock();

        try {

            return _isInstalled;
        }

        finally {

            _readLock.unlock();
        }
    }

    /**
     * The operation check runs before the read lock is taken, because it may lazily load the
     * operation. Example: no operation, not installed and installed version -1 gives true.
     */
    public boolean canDownload() {

        boolean ret = isNewStateChangingOperationAllowed();

        _readLock.lock();

        try {

            ret = ret && !_isInstalled && _installedVersion == -1;
        }

        finally {

            _readLock.unlock();
        }

        return ret;
    }

    public boolean canArchive() {

        boolean ret = isNewStateChangingOperationAllowed();

        _readLock.lock();

        try {

            ret = ret && _isInstalled;
        }
        finally {

            _readLock.unlock();
        }

        return ret;
    }

    public boolean canUpdate() {

        boolean ret = isNewStateChangingOperationAllowed();

        _readLock.lock();

        try {

            // Example: installed 3 and server 5 gives true; server -1 (marked for deletion) or
            // installed -1 gives false.
            ret = ret && _installedVersion > -1 && _currentServerVersion != -1 &&
                    _installedVersion != _currentServerVersion;
        }

        finally {

            _readLock.unlock();
        }

        return ret;
    }

    /**
     * Records and dispatches only when the version actually differs; equal values leave the list
     * empty and nothing is sent.
     */
    public void setInstalledVersion(ModificationKey key, int version) {

        if (!validateKey(key)) {

            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();

        try {

            if (_installedVersion != version) {

                Queue<Object> oldValues = getCalculatedPropertyValues();
                changes.add(new PropertyChange(this, "installedVersion", _installedVersion, version));
                _installedVersion = version;

                _persisted.set(false);

                changes.addAll(getCalculatedChanges(oldValues));
            }
        }

        finally {

            _writeLock.unlock();

            if (changes.size() > 0) {

                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean value) {

        if (!validateKey(key)) {

            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        // The comparison and the derived-flag snapshot happen before the write lock is taken; only
        // the field write is under the lock.
        if (_isInstalled != value) {

            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
            Queue<Object> oldValues = getCalculatedPropertyValues();
            changes.add(new PropertyChange(this, "isInstalled", _isInstalled, value));

            _writeLock.lock();

            try {

                _isInstalled = value;

                _persisted.set(false);
            }

            finally {

                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldValues));

                if (changes.size() > 0) {

                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    /**
     * The key is checked under the write lock. A temp file is created in the app cache dir,
     * prefixed by the local storage id with suffix "temp_folio", when none exists or it was
     * deleted. Its path is a stored column, so the item becomes dirty.
     */
    public File getTempFile(ModificationKey modificationKey) throws IOException {

        _writeLock.lock();

        try {

            if (!validateKey(modificationKey)) {

                throw new IllegalArgumentException(
                        "You must have the modificationKey in order to modify this item");
            }

            if (_tempFile == null || !_tempFile.exists()) {

                File archiveRoot = MainApplication.getAppContext().getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", archiveRoot);

                _persisted.set(false);
            }

            return _tempFile;
        }

        finally {

            _writeLock.unlock();
        }
    }

    /**
     * Derives, but does not create, a directory named by the local storage id under the app's
     * external files dir; the path is computed once and then stored.
     */
    public File getRoot() {

        _writeLock.lock();

        try {

            if (_root == null) {

                File archiveRoot = MainApplication.getAppContext().getExternalFilesDir(null);
                _root = new File(archiveRoot, getLocalStorageId());

                _persisted.set(false);
            }

            return _root;
        }

        finally {

            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId()
    {
        _readLock.lock();

        try
        {
            return _localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal(){

        return _changedSignal;
    }

    /**
     * True only when there is no current state-changing operation, so it also triggers the lazy
     * load on the first call.
     */
    public boolean isNewStateChangingOperationAllowed() {

        return _getCurrentStateChangingOperation() == null;
    }

    /**
     * Order matters: download, archive, update. getCalculatedChanges removes values in exactly
     * this order.
     */
    protected Queue<Object> getCalculatedPropertyValues() {

        Queue<Object> values = new LinkedList<Object>();
        values.add(canDownload());
        values.add(canArchive());
        values.add(canUpdate());

        return values;
    }

    /**
     * Consumes the snapshot, so each one can be used once; fewer than three values throws
     * IllegalArgumentException. Each cast Boolean is unboxed, so != compares values; only flags
     * that changed produce a PropertyChange.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        if (oldValues.peek() != null) {
            Object obj = oldValues.remove();

            if ((Boolean)obj != canDownload()) {
                changes.add(new PropertyChange(this, "canDownload", obj, canDownload()));
            }
        }
        else{
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if (oldValues.peek() != null) {
            Object obj = oldValues.remove();

            if ((Boolean)obj != canArchive()) {
                changes.add(new PropertyChange(this, "canArchive", obj, canArchive()));
            }
        }
        else{
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if (oldValues.peek() != null) {
            Object obj = oldValues.remove();

            if ((Boolean)obj != canUpdate()) {
                changes.add(new PropertyChange(this, "canUpdate", obj, canUpdate()));
            }
        }
        else{
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        return changes;
    }

    /**
     * These overloads map a null stored value to false or -1, the same defaults the version fields
     * start with.
     */
    protected boolean safeAssign(Boolean bool){

        return bool != null ? bool.booleanValue() : false;
    }

    protected int safeAssign(Integer integer){

        return integer != null ? integer.intValue() : -1;
    }

    protected long safeAssign(Long l){

        return l != null ? l.longValue() : -1;
    }

    /**
     * Identity comparison: only the exact ModificationKey object currently held passes, so a key
     * from before operationComplete fails.
     */
    public boolean validateKey(ModificationKey modificationKey) {

        _readLock.lock();

        try {

            return modificationKey == this.modificationKey;
        }

        finally {

            _readLock.unlock();
        }
    }

    private T getTyped() {

        return (T) this;
    }

    public void persist() throws SQLException {

        _readLock.lock();

        try {

            // getAndSet claims the write, so concurrent callers don't both write. A failure resets
            // the flag so a later call retries. A deleted item (_unpersisted) is never written
            // again.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {

                try {
                    getInternalDao().createOrUpdate(getTyped());
                }
                catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        }

        finally {

            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once; a failure resets the flag so it can be retried. Setting
     * _persisted afterwards keeps later persist calls from writing.
     */
    public void unpersist() throws SQLException {

        _writeLock.lock();

        try {

            if (!_unpersisted.getAndSet(true)) {

                try {
                    getInternalDao().delete(getTyped());
                }
                catch (SQLException e) {
                    _unpersisted.set(false);
                    throw e;
                }
                _persisted.set(true);
            }
        }

        finally {

            _writeLock.unlock();
        }
    }

    /**
     * Subclasses supply the DAO for their own row type, keyed by the String local storage id.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;

    protected ModificationKey modificationKey = new ModificationKey();
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Every registered operation, keyed by its id; state-changing and other operations alike.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means no known server version or marked for deletion; canUpdate treats it as not
     * updatable.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing installed; canDownload requires it and canUpdate rejects it.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    /**
     * Also serves as the monitor for the lazy operation load.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    
    /**
     * Stored as a foreign reference, so an object read from the table may hold only the id until
     * _getCurrentStateChangingOperation loads it.
     */
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SignalFactory _signalFactory;

    /**
     * True when the stored row matches memory; mutators clear it and persist sets it back.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;

    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;
}
