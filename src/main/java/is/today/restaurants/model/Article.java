/*
 * Holds one article of a folio and keeps its fields in step with descriptors. The descriptor
 * constructor and updateWith both pass the descriptor through apply, which copies only non-null
 * values that differ and records a PropertyChange for each. updateWith then moves the article to a
 * new section if needed and adds changes to calculated properties. It dispatches the whole list on
 * the changed signal only after the write lock is released. createArticleInstallationDescriptor
 * goes the other way and copies the fields back into a descriptor. Reads take the read lock and
 * writes take the write lock, and the scroll position has its own change signal, created in
 * postConstruct.
 */
package is.today.restaurants.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.ArticleInstallationDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * An article of a folio: its table-of-contents data, stored with the folio, and its manifest (tiles, pages and
 * layout), which is read from the article's Folio.xml each session and not stored. The reading position is stored;
 * the pages viewed are kept for the session.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

    // region Persistence

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and shared by every Article instance; null until then.
     */
    static Dao<Article, String> _dao = null;

    /**
     * The injected persistence manager must be set before the first call, since the DAO is built
     * from it on demand.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Hands back the one shared static DAO rather than a DAO per instance.
        return getDao();
    }

    // endregion

    // region Construction

    /**
     * Needed by Ormlite.
     */
    Article() {
        super();
    }

    /**
     * A new article from a descriptor; it joins the section the descriptor names, or the folio's "" section.
     */
    Article(ArticleDescriptor descriptor, Folio folio) {
        // Unlike the Ormlite constructor, this one passes NEW_INSTANCE to the base class.
        super(NEW_INSTANCE);

        // The folio must be set first, because the section lookup below reads
        // _folio.getSections().
        _folio = folio;
        _id = descriptor.id;
        // The recorded changes are discarded here; during construction only the copied field
        // values matter.
        apply(descriptor, new ArrayList<PropertyChange<Article>>());

        // A null section name is looked up as the "" key. If the folio has no section of that
        // name, get returns null and that null is what associateSection receives. The second
        // argument is true here and false in updateWith.
        associateSection(_folio.getSections().get(descriptor.section != null ? descriptor.section : ""), true);
    }

    @Override
    public void postConstruct() {
        // Registers this instance in the Article cache before the base postConstruct runs.
        addToCache(Article.class);

        super.postConstruct();

        // setScrollPosition must not be called before postConstruct, since the signal it
        // dispatches on is created only here.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    // endregion

    // region Descriptors

    /**
     * Applies the non-null fields of the descriptor and dispatches one change per changed property. A descriptor
     * with tiles is the article's manifest: the article is then "isArticleManifestLoaded".
     *
     * @throws IllegalArgumentException if the key is not valid or the descriptor has another id.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
        // The key is checked before any state is read or changed.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // The old section is read before the write lock is taken. A missing section counts as the
        // name "", so a descriptor naming "" leaves a section-less article where it is.
        Section oldSection = _getSection();
        String oldSectionName = (oldSection == null ? "" : oldSection.getName());
        SignalingMap<String, Section> sections = _getFolio().getSections();
        Section replacedSection = null;
        Section newSection = null;
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        _writeLock.lock();
        try {
            // Snapshot of the calculated properties taken under the lock. getCalculatedChanges
            // compares it with the values after apply, to add changes for values derived from the
            // fields.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            // The id check is inside the try, so the finally still releases the lock when it
            // throws; nothing has been changed at that point.
            if (!_id.equals(descriptor.id)) {
                throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
            }

            apply(descriptor, changes);

            // A null section in the descriptor keeps the current one. Example: old section "news"
            // and descriptor "sports" make replacedSection the news section and newSection the
            // folio's sports entry, and a "section" change is recorded.
            if (descriptor.section != null && !oldSectionName.equals(descriptor.section)) {
                replacedSection = oldSection;
                newSection = sections.get(descriptor.section);
                associateSection(newSection, false);
                changes.add(new PropertyChange<Article>(this, "section", oldSection, newSection));
            }

            // Returning here keeps _persisted as it was; the finally block still runs but has
            // nothing to update or dispatch, since a section move always adds a change.
            if (changes.isEmpty()) {
                return false;
            }
            // Clearing _persisted marks the article as holding unsaved changes.
            _persisted.set(false);
            // Calculated changes are gathered only when some field changed, since they derive from
            // those fields.
            changes.addAll(getCalculatedChanges(oldValues));
            return true;
        } finally {
            // The lock is released first, so updateSectionParts and the listeners of
            // _changedSignal run without this article's write lock held.
            _writeLock.unlock();

            if (replacedSection != null || newSection != null) {
                // Receives the section the article left, which is null when the article had none.
                updateSectionParts(replacedSection);
            }
            if (!changes.isEmpty()) {
                // The dispatch sits in the finally, so it happens after the unlock whenever the
                // list holds changes.
                _changedSignal.dispatch(changes);
            }
        }
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationFields) {
        // The section name is read before the read lock. A section-less article yields a null
        // section here, whereas updateWith treats it as "".
        Section section = _getSection();
        String sectionName = (section == null ? null : section.getName());

        _readLock.lock();
        try {
            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.section = sectionName;
            descriptor.index = _index;
            descriptor.title = _title;
            descriptor.description = _description;
            descriptor.author = _author;
            descriptor.kicker = _kicker;
            descriptor.tocThumbnail = _tocThumbnail;
            descriptor.isAdvertisement = _isAdvertisement;
            descriptor.hideFromToc = _hideFromToc;
            descriptor.orientations = _orientations;
            descriptor.targetDimensions = _targetDimensions;
            descriptor.portraitPages = _portraitPages;
            descriptor.landscapePages = _landscapePages;
            descriptor.isPortraitSmoothscrolling = _portraitSmoothScrolling;
            descriptor.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
            descriptor.isTrustedContent = _isTrustedContent;

            // root, installedVersion, isInstalled and localStorageId are copied only on request;
            // otherwise the descriptor leaves them unset.
            if (includeInstallationFields) {
                descriptor.root = _root;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }

            return descriptor;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Copies the non-null descriptor fields that differ, recording a change for each.
     */
    private void apply(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
        // Each line compares, records and assigns one field. A field the descriptor leaves null
        // keeps its current value and records nothing.
        if (changed(changes, "serverId", _serverId, d.serverId)) _serverId = d.serverId;
        if (changed(changes, "currentServerVersion", _currentServerVersion, d.serverVersion)) _currentServerVersion = d.serverVersion;
        if (changed(changes, "downloadSize", _downloadSize, d.downloadSize)) _downloadSize = d.downloadSize;
        if (changed(changes, "uncompressedSize", _uncompressedSize, d.uncompressedSize)) _uncompressedSize = d.uncompressedSize;
        if (changed(changes, "md5", _md5, d.md5)) _md5 = d.md5;
        if (changed(changes, "downloadPriority", _downloadPriority, d.downloadPriority)) _downloadPriority = d.downloadPriority;
        if (changed(changes, "index", _index, d.index)) _index = d.index;
        if (changed(changes, "title", _title, d.title)) _title = d.title;
        if (changed(changes, "description", _description, d.description)) _description = d.description;
        if (changed(changes, "author", _author, d.author)) _author = d.author;
        if (changed(changes, "kicker", _kicker, d.kicker)) _kicker = d.kicker;
        if (changed(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail)) _tocThumbnail = d.tocThumbnail;
        if (changed(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement)) _isAdvertisement = d.isAdvertisement;
        if (changed(changes, "hideFromToc", _hideFromToc, d.hideFromToc)) _hideFromToc = d.hideFromToc;
        if (changed(changes, "orientations", _orientations, d.orientations)) _orientations = d.orientations;
        if (changed(changes, "targetDimensions", _targetDimensions, d.targetDimensions)) _targetDimensions = d.targetDimensions;
        if (changed(changes, "portraitPages", _portraitPages, d.portraitPages)) _portraitPages = d.portraitPages;
        if (changed(changes, "landscapePages", _landscapePages, d.landscapePages)) _landscapePages = d.landscapePages;
        if (changed(changes, "isPortraitSmoothscrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling)) _portraitSmoothScrolling = d.isPortraitSmoothscrolling;
        if (changed(changes, "isLandscapeSmoothscrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling)) _landscapeSmoothScrolling = d.isLandscapeSmoothscrolling;
        if (changed(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent)) _isTrustedContent = d.isTrustedContent;
        if (changed(changes, "enableZooming", _enableZooming, d.enableZooming)) _enableZooming = d.enableZooming;
        if (changed(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, d.portraitLayoutPolicy)) _portraitLayoutPolicy = d.portraitLayoutPolicy;
        if (changed(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, d.landscapeLayoutPolicy)) _landscapeLayoutPolicy = d.landscapeLayoutPolicy;
        // A root from the descriptor replaces the one getRoot would otherwise derive from the
        // folio root and the id.
        if (changed(changes, "root", _root, d.root)) _root = d.root;

        // Both tile lists are assigned together whenever either one is present, so a descriptor
        // with only portrait tiles leaves _landscapeTiles null. No change is recorded for the
        // lists themselves.
        if (d.portraitTiles != null || d.landscapeTiles != null) {
            _portraitTiles = d.portraitTiles;
            _landscapeTiles = d.landscapeTiles;
            // The flag records a change only on the first manifest; later manifests replace the
            // tiles without adding an isArticleManifestLoaded change.
            if (changed(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, true)) _isArticleManifestLoaded = true;
        }
    }

    /**
     * Records a change and returns true only when newValue is non-null and not equal to oldValue.
     * Example: title "A" to "B" records (title, A, B), while "A" to null records nothing and
     * returns false, so the field keeps "A". Primitive fields arrive boxed, so an index of 3
     * against a descriptor value of 3 counts as unchanged.
     */
    private boolean changed(List<PropertyChange<Article>> changes, String name, Object oldValue, Object newValue) {
        if (newValue == null || newValue.equals(oldValue)) {
            return false;
        }
        changes.add(new PropertyChange<Article>(this, name, oldValue, newValue));
        return true;
    }

    // endregion

    // region Files

    /**
     * The directory named after the id inside the folio's root, unless the descriptor gave one.
     */
    @Override
    public File getRoot() {
        // The derived path is cached in _root, so later calls return it even if the folio root
        // changes. Example: folio root /data/f1 and id a7 give /data/f1/a7.
        if (_root == null) {
            _root = new File(_getFolio().getRoot(), getId());
        }
        return _root;
    }

    /**
     * A file Uri; a relative thumbnail path is taken from the article's root.
     */
    public Uri getTocThumbnail() {
        String thumbnail;
        _readLock.lock();
        try {
            // Only the field read is locked; getRoot below runs after the read lock has been
            // released.
            thumbnail = _tocThumbnail;
        } finally {
            _readLock.unlock();
        }
        if (thumbnail == null) {
            return null;
        }
        File file = new File(thumbnail);
        return Uri.fromFile(file.isAbsolute() ? file : new File(getRoot(), thumbnail));
    }

    // endregion

    // region Reading state

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Dispatches the change, with the sender, when the position differs or force is set.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean force) {
        ScrollPosition oldPosition;
        _writeLock.lock();
        try {
            // The swap and the dirty flag happen under the write lock; the dispatch follows the
            // unlock, so listeners run without the lock.
            oldPosition = _scrollPosition;
            _scrollPosition = scrollPosition;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // scrollPosition must not be null, because equals is called on it. force sends a message
        // even for an unchanged position, in which case old and new in the message are equal.
        if (force || !scrollPosition.equals(oldPosition)) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * The article's own set; callers mark pages in it and then call {@link #pagesViewedWasModified()}.
     */
    public BitSet getPagesViewed() {
        return _pagesViewed;
    }

    /**
     * Tells listeners that pages were marked viewed.
     */
    public void pagesViewedWasModified() {
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        // The old value is null because the set is changed in place and no earlier copy exists.
        // _persisted is not cleared, since the set is not a database field.
        changes.add(new PropertyChange<Article>(this, "pagesViewed", null, _pagesViewed));
        _changedSignal.dispatch(changes);
    }

    /**
     * The anchor an HTML article is to jump to when its view is next built.
     */
    public void setNamedAnchor(String namedAnchor) {
        _writeLock.lock();
        try {
            _namedAnchor = namedAnchor;
        } finally {
            _writeLock.unlock();
        }
    }

    public String getAndResetNamedAnchor() {
        _writeLock.lock();
        try {
            // The read and the clear happen under one write lock, so an anchor is handed out at
            // most once even with concurrent callers.
            String namedAnchor = _namedAnchor;
            _namedAnchor = null;
            return namedAnchor;
        } finally {
            _writeLock.unlock();
        }
    }

    // endregion

    // region Getters

    public int getIndex() {
        // Each getter in this region reads one field under the read lock, which pairs with the
        // write lock held while updateWith applies descriptors.
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();
        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isTrustedContent() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isZoomingEnabled() {
        _readLock.lock();
        try {
            return _enableZooming;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the stored list itself; it stays null until a descriptor with tiles is applied.
     */
    public List<Tile> getPortraitTiles() {
        _readLock.lock();
        try {
            return _portraitTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles() {
        _readLock.lock();
        try {
            return _landscapeTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy() {
        _readLock.lock();
        try {
            return _portraitLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy() {
        _readLock.lock();
        try {
            return _landscapeLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * -1 while unknown.
     */
    public int getPortraitPages() {
        _readLock.lock();
        try {
            return _portraitPages;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * -1 while unknown.
     */
    public int getLandscapePages() {
        _readLock.lock();
        try {
            return _landscapePages;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling() {
        _readLock.lock();
        try {
            return _portraitSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling() {
        _readLock.lock();
        try {
            return _landscapeSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * False for every article loaded from the database until its manifest has been read this session.
     */
    public boolean isArticleManifestLoaded() {
        _readLock.lock();
        try {
            return _isArticleManifestLoaded;
        } finally {
            _readLock.unlock();
        }
    }

    // endregion

    @Override
    public int compareTo(FolioPart<?> another) {
        // Any non-zero result of the base comparison is returned unchanged; only ties are broken
        // here.
        int superResult = super.compareTo(another);

        // On a priority tie other parts come first, and articles go by index.
        if (superResult == 0 && another instanceof OtherFolioPart) {
            return 1;
        } else if (superResult == 0 && another instanceof Article) {
            // Example: indices 2 and 5 give a negative result, so index 2 sorts first here
            // whatever the folio's binding, unlike ArticleComparatorByIndex.
            return Integer.compare(getIndex(), ((Article) another).getIndex());
        }
        return superResult;
    }

    @Override
    public String toString() {
        return "[Article " + getId() + "]";
    }

    // region Fields

    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    /**
     * Not a database field, so the viewed pages start empty whenever the article is loaded from
     * the database.
     */
    private final BitSet _pagesViewed = new BitSet();
    private String _namedAnchor = null;
    /**
     * Set only by apply when a descriptor carries tiles, and never stored.
     */
    private boolean _isArticleManifestLoaded = false;
    private List<Tile> _portraitTiles = null;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    private LayoutType _landscapeLayoutPolicy = null;

    /**
     * -1 until a descriptor supplies an index.
     */
    @DatabaseField(columnName = "index")
    protected int _index = -1;

    @DatabaseField(columnName = "title")
    protected String _title = null;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    protected String _description = null;

    @DatabaseField(columnName = "author")
    protected String _author = null;

    @DatabaseField(columnName = "kicker")
    protected String _kicker = null;

    @DatabaseField(columnName = "tocThumbnail")
    protected String _tocThumbnail = null;

    @DatabaseField(columnName = "isAdvertisement")
    protected boolean _isAdvertisement = false;

    @DatabaseField(columnName = "hideFromToc")
    protected boolean _hideFromToc = false;

    @DatabaseField(columnName = "orientations")
    protected SupportedOrientations _orientations = null;

    /**
     * Stored as serialized bytes of TargetDimension.
     */
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    protected TargetDimension _targetDimensions = null;

    @DatabaseField(columnName = "portraitPages")
    protected int _portraitPages = -1;

    @DatabaseField(columnName = "landscapePages")
    protected int _landscapePages = -1;

    @DatabaseField(columnName = "portraitSmoothScrolling")
    protected boolean _portraitSmoothScrolling = false;

    @DatabaseField(columnName = "landscapeSmoothScrolling")
    protected boolean _landscapeSmoothScrolling = false;

    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;

    @DatabaseField(columnName = "enableZooming")
    protected boolean _enableZooming = false;

    /**
     * Stored serialized, like targetDimensions; a new article starts at the beginning.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    // endregion
}
