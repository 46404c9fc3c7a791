/*
 * Persists a named group of folio parts through an Ormlite DAO that is built on first use from the
 * injected persistence manager. A section made from a descriptor already holds its folio and an
 * empty parts map, while one read from the database fills both lazily, each guarded by its own
 * AtomicBoolean that serves as both flag and monitor. Plain fields are read under the inherited
 * read lock and written under the write lock. Writes from a descriptor must pass validateKey, and
 * a real change clears the persisted flag and dispatches the changes, derived ones included, on
 * the changed signal.
 */
package is.today.restaurants.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.vo.SectionDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of a folio's parts that is downloaded as one. Sections order by name, so the default section ""
 * comes first. Besides its own key, writes accept the folio's key.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section> {

    // region Persistence

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Section, String> _dao = null;

    public static Dao<Section, String> getDao() throws SQLException {
        // Built once and shared by every section; _persistenceManager must already be injected
        // when this first runs.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    // endregion

    // region Construction

    /**
     * Needed by Ormlite. The folio and the parts are loaded on first access.
     */
    Section() {
        super();
    }

    Section(SectionDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);

        // A null descriptor name becomes "", the default section's name.
        _name = Strings.nullToEmpty(descriptor.name);
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _folio = folio;
        // Both flags start as loaded, so getFolio keeps the given folio and getPartsMap does not
        // query the database for a section that has not been stored.
        _haveLoadedFolio.set(true);
        _haveLoadedParts.set(true);
    }

    @Override
    public void postConstruct() {
        addToCache(Section.class);

        super.postConstruct();
    }

    // endregion

    // region Folio and parts

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Links a section read from the database to the folio object that is in use.
     */
    public void associateFolio(Folio folio) {
        _writeLock.lock();
        try {
            _haveLoadedFolio.set(true);
            if (_folio != folio) {
                _folio = folio;
                // Clearing _persisted marks the section as needing a save, since its stored folio
                // reference no longer matches.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public Folio getFolio() {
        synchronized (_haveLoadedFolio) {
            // getAndSet(true) lets only the first caller attempt the load; a foreign field read by
            // Ormlite holds little more than the id, so it is swapped for the row queried by its
            // local storage id.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    Folio stored = _folio;
                    Folio loaded = Folio.getDao().queryForId(stored.getLocalStorageId());
                    _writeLock.lock();
                    try {
                        // The query runs outside the write lock, so the result is kept only if
                        // associateFolio has not set another folio in the meantime.
                        if (_folio == stored) {
                            _folio = loaded;
                        }
                    } finally {
                        _writeLock.unlock();
                    }
                } catch (SQLException e) {
                    // The flag stays true here, so the partly loaded folio is kept and the load is
                    // not retried.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the folio of [%s]", this);
                }
            }
        }
        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Keyed by part id.
     */
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    // Parts come from two tables, articles and other parts, each matched on its
                    // section column.
                    for (FolioPart<?> part : Article.getDao().queryForEq("section", this)) {
                        _parts.put(part.getId(), part);
                    }
                    for (FolioPart<?> part : OtherFolioPart.getDao().queryForEq("section", this)) {
                        _parts.put(part.getId(), part);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
                    // Resetting the flag lets a later call retry; parts put before the failure
                    // stay in the map and are simply put again.
                    _haveLoadedParts.set(false);
                }
            }
        }
        return _parts;
    }

    public void addPart(FolioPart<?> part) {
        // Runs the lazy load first, so stored parts are already in the map before the new part
        // joins them.
        getPartsMap();
        _parts.put(part.getId(), part);
    }

    public void removePart(FolioPart<?> part) {
        // Removes only the very instance held under that id, so a stale part with the same id
        // leaves the current one in place.
        if (getPartsMap().get(part.getId()) == part) {
            _parts.remove(part.getId());
        }
    }

    /**
     * The sum over the parts.
     */
    @Override
    public long getDownloadSize() {
        long size = 0;
        for (FolioPart<?> part : getPartsMap().values()) {
            // Negative sizes count as 0; parts of 100, -1 and 50 give 150.
            size += Math.max(0, part.getDownloadSize());
        }
        return size;
    }

    // endregion

    // region Key-guarded writes

    /**
     * The folio's key is accepted as well as the section's own.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        if (super.validateKey(modificationKey)) {
            return true;
        }
        // May query the database on its first call.
        Folio folio = getFolio();
        return folio != null && folio.validateKey(modificationKey);
    }

    /**
     * Takes the server version of the descriptor. Returns true if it changed.
     */
    boolean updateWith(ModificationKey key, SectionDescriptor descriptor) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        // Captured before the write so getCalculatedChanges can report derived properties that
        // moved.
        Queue<Object> oldValues = getCalculatedPropertyValues();
        _writeLock.lock();
        try {
            // A null server version in the descriptor leaves the current one untouched.
            if (descriptor.serverVersion != null && descriptor.serverVersion != _currentServerVersion) {
                changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion,
                        descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // Nothing is dispatched when no property changed.
        if (changes.isEmpty()) {
            return false;
        }
        changes.addAll(getCalculatedChanges(oldValues));
        _changedSignal.dispatch(changes);
        return true;
    }

    // endregion

    @Override
    public int compareTo(Section another) {
        // Plain String order, so "" sorts first and "B" sorts before "a".
        return getName().compareTo(another.getName());
    }

    @Override
    public String toString() {
        return "[Section " + getName() + "]";
    }

    // region Fields

    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * getPartsMap hands out this same map, so listeners on it see later adds and removals.
     */
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

    @DatabaseField(columnName = "name")
    protected String _name = "";

    /**
     * A foreign key column; a section read from the database may hold only the folio's id here
     * until getFolio loads the full row.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    // endregion
}
