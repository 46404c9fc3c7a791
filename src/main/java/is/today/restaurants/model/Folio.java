/*
 * Models a folio together with its sections and parts, and keeps them in step with descriptors. A
 * folio built from a descriptor starts with its sections and parts marked as loaded. One loaded by
 * Ormlite fills them from the Section, Article and OtherFolioPart tables on first access through
 * getSections, getPartsMap or getArticles. updateWith copies non-null descriptor fields under the
 * write lock, re-sorts the article list when the binding flips, applies sections and parts through
 * applyStructure, and then dispatches one change list. reset, setGuarded and setScrollPosition
 * follow the same order of snapshot, lock, change, unlock and dispatch, and persist writes the
 * folio row and then every loaded section and part.
 */
package is.today.restaurants.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.MainApplication;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.model.vo.SectionDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.signal.collection.SignalingArrayList;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.Version;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A magazine issue of the library: its distribution and store data, its sections and parts (articles and other
 * parts), its installation state and the reader's position in it. Besides its own key, writes accept the library
 * model's key, since the library operations change folios with it. A descriptor part that carries an index is an
 * article; one without is an other folio part. A folio whose descriptor names no section has one section named "".
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {

    // region Persistence

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and shared by every Folio instance; null until then.
     */
    static Dao<Folio, String> _dao = null;

    /**
     * The injected persistence manager must be set before the first call, since the DAO is built
     * from it on demand.
     */
    public static Dao<Folio, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return getDao();
    }

    // endregion

    // region Comparator

    /**
     * Orders articles by index: ascending, or descending for a right-bound folio, whose article lists run reversed.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {

        /**
         * When true, the order is reversed, so a right-bound folio lists the highest index first.
         */
        private final boolean _rightBinding;

        public ArticleComparatorByIndex(boolean rightBinding) {
            _rightBinding = rightBinding;
        }

        @Override
        public int compare(Article lhs, Article rhs) {
            // Example: indices 1 and 3 give a negative result, which is negated for a right-bound
            // folio, so 3 then comes before 1.
            int result = Integer.compare(lhs.getIndex(), rhs.getIndex());
            return _rightBinding ? -result : result;
        }
    }

    // endregion

    // region Construction

    /**
     * Needed by Ormlite. Sections and parts are loaded on first access.
     */
    Folio() {
        super();
    }

    /**
     * A new folio built from a descriptor. The factory builds its sections and parts.
     */
    Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
        super(NEW_INSTANCE);

        _folioFactory = folioFactory;
        // Both flags are set so that getSections and loadParts never query the database for this
        // folio; its structure comes only from the descriptor.
        _haveLoadedSections.set(true);
        _haveLoadedParts.set(true);
        _id = descriptor.id;

        // Field changes are discarded. applyStructure then builds the sections and parts through
        // the factory, which is why _folioFactory is set before it.
        applyDescriptor(descriptor, new ArrayList<PropertyChange<Folio>>());
        applyStructure(modificationKey, descriptor);
    }

    @Override
    public void postConstruct() {
        addToCache(Folio.class);

        super.postConstruct();

        // setScrollPosition must not be called before postConstruct, since the signal it
        // dispatches on is created only here.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    // endregion

    // region Key-guarded writes

    /**
     * The library model's key is accepted as well as the folio's own.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        // Either key passes; without an injected library model, only the folio's own key does.
        return super.validateKey(modificationKey) || (_libraryModel != null && _libraryModel.validateKey(modificationKey));
    }

    /**
     * Applies the non-null fields of the descriptor and its sections and parts, then dispatches one change per
     * changed property. A descriptor that lists parts is the whole manifest: parts it no longer lists are marked for
     * deletion.
     *
     * @return true if anything changed.
     * @throws IllegalArgumentException if the key is not valid or the descriptor is for another folio.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Unlike Article, a descriptor with a null id is accepted and applied to this folio.
        if (descriptor.id != null && !descriptor.id.equals(getId())) {
            throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        // The calculated values and the binding are read before applyDescriptor, so the
        // comparisons below measure against the earlier state.
        Queue<Object> oldValues = getCalculatedPropertyValues();
        boolean wasRightBinding = isRightBinding();

        _writeLock.lock();
        try {
            applyDescriptor(descriptor, changes);
        } finally {
            _writeLock.unlock();
        }

        // Only articles already loaded need re-sorting; loadParts sorts with the binding current
        // at load time. The _parts monitor is the one addPart and removePart hold while changing
        // _articles.
        if (wasRightBinding != isRightBinding() && _haveLoadedParts.get()) {
            synchronized (_parts) {
                Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));
            }
        }

        // Runs after the write lock is released; the same key is passed on to each section's and
        // part's updateWith.
        boolean structureChanged = applyStructure(key, descriptor);

        // A change only to the structure clears _persisted, but it adds nothing to the change
        // list, so nothing is dispatched unless a field or calculated property also changed.
        if (!changes.isEmpty() || structureChanged) {
            _persisted.set(false);
        }
        changes.addAll(getCalculatedChanges(oldValues));
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }

        return !changes.isEmpty() || structureChanged;
    }

    /**
     * Deletes the folio's parts and files and leaves it uninstalled and not viewable, ready to be downloaded again.
     */
    public void reset(ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Iterates a copy, so the map may change while parts are orphaned and deleted.
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
            part.orphan();
            try {
                // A failed delete is logged, and the loop goes on with the next part.
                part.delete();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete [%s] of [%s]", part, this);
            }
        }
        for (Section section : getSections().values()) {
            // The sections themselves stay but are left uninstalled, with installed version -1.
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
        }

        File root = getRoot();
        if (root.exists()) {
            // The whole folio directory is deleted when it exists; a missing directory is skipped.
            _fileUtils.recursiveDelete(root, null);
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        // The snapshot is taken after the parts are deleted, so calculated changes compare against
        // the folio as it was at this point.
        Queue<Object> oldValues = getCalculatedPropertyValues();
        _writeLock.lock();
        try {
            // Changes are recorded before the fields are assigned, so the old values are captured,
            // and a field already at its reset value records nothing. Example: installedVersion 4
            // records (installedVersion, 4, -1).
            addChange(changes, "isInstalled", _isInstalled, false);
            addChange(changes, "installedVersion", _installedVersion, -1);
            addChange(changes, "isViewable", _isViewable, false);
            addChange(changes, "scrollPosition", _scrollPosition, ScrollPosition.BEGINNING);
            _isInstalled = false;
            _installedVersion = -1;
            _isViewable = false;
            _scrollPosition = ScrollPosition.BEGINNING;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        changes.addAll(getCalculatedChanges(oldValues));
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    public void setViewable(ModificationKey key, boolean viewable) {
        setGuarded(key, "isViewable", viewable);
    }

    public void setInstantViewable(ModificationKey key, boolean instantViewable) {
        setGuarded(key, "isInstantViewable", instantViewable);
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
        // Unlike the two flags, null is accepted here and clears the entitlement type.
        setGuarded(key, "downloadEntitlementType", downloadEntitlementType);
    }

    // endregion

    // region Structure

    public SignalingMap<String, Section> getSections() {
        // The monitor makes the lazy load run once. If the query fails, the flag is reset so a
        // later call tries again, and sections put before the failure remain in the map.
        synchronized (_haveLoadedSections) {
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    // Sections are found by their folioId column, and each is pointed back at this
                    // folio before it is keyed by name.
                    for (Section section : Section.getDao().queryForEq("folioId", this)) {
                        section.associateFolio(this);
                        _sections.put(section.getName(), section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections of [%s]", this);
                    _haveLoadedSections.set(false);
                }
            }
        }
        return _sections;
    }

    /**
     * Keyed by part id.
     */
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        loadParts();
        return _parts;
    }

    /**
     * In index order, reversed for a right-bound folio.
     */
    public SignalingArrayList<Article> getArticles() {
        loadParts();
        return _articles;
    }

    /**
     * Adds the part under its id, replacing any part with the same id. An article joins the list
     * at most once, and the whole list is re-sorted with the current binding on each addition.
     */
    public void addPart(FolioPart<?> part) {
        loadParts();
        synchronized (_parts) {
            _parts.put(part.getId(), part);
            if (part instanceof Article && !_articles.contains(part)) {
                _articles.add((Article) part);
                Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));
            }
        }
    }

    /**
     * The map entry is removed only if it holds this same instance, so a stale part with a reused
     * id does not remove the newer part. The list removal uses List.remove.
     */
    public void removePart(FolioPart<?> part) {
        loadParts();
        synchronized (_parts) {
            if (_parts.get(part.getId()) == part) {
                _parts.remove(part.getId());
            }
            _articles.remove(part);
        }
    }

    /**
     * Negative sizes count as 0. Example: parts of 100, -1 and 50 give 150.
     */
    public long calculateUncompressedSize() {
        long size = 0;
        for (FolioPart<?> part : getPartsMap().values()) {
            size += Math.max(0, part.getUncompressedSize());
        }
        return size;
    }

    /**
     * Articles and other parts are loaded in one pass, all of them go into _parts, and only the
     * articles are sorted and added to _articles together. On a failed query the flag is reset so
     * a later call retries, while parts already put in _parts stay there.
     */
    private void loadParts() {
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                    parts.addAll(Article.getDao().queryForEq("folioId", this));
                    parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
                    List<Article> articles = new ArrayList<Article>();
                    for (FolioPart<?> part : parts) {
                        _parts.put(part.getId(), part);
                        if (part instanceof Article) {
                            articles.add((Article) part);
                        }
                    }
                    // Sorted with the binding as it is now; a later binding change is handled by
                    // the re-sort in updateWith.
                    Collections.sort(articles, new ArticleComparatorByIndex(isRightBinding()));
                    _articles.addAll(articles);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
                    _haveLoadedParts.set(false);
                }
            }
        }
    }

    /**
     * Creates the described sections and parts that are new and updates the others.
     */
    private boolean applyStructure(ModificationKey key, FolioDescriptor descriptor) {
        boolean changed = false;
        SignalingMap<String, Section> sections = getSections();

        // Sections are matched by name, with a null name taken as "". A new section is built by
        // the factory and stored directly in _sections.
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors) {
            Section section = sections.get(Strings.nullToEmpty(sectionDescriptor.name));
            if (section == null) {
                section = _folioFactory.createSection(sectionDescriptor, this);
                _sections.put(section.getName(), section);
                changed = true;
            } else {
                // The update is called before the ||, so it still runs once changed is already
                // true.
                changed = section.updateWith(key, sectionDescriptor) || changed;
            }
        }
        // A folio with no sections at all gets a default section named "", which is where articles
        // without a section name go.
        if (_sections.isEmpty()) {
            SectionDescriptor defaultSection = new SectionDescriptor();
            defaultSection.name = "";
            _sections.put("", _folioFactory.createSection(defaultSection, this));
            changed = true;
        }

        // An empty part list leaves every part untouched, so such a descriptor updates only the
        // folio's fields and its sections.
        if (!descriptor.articleDescriptors.isEmpty()) {
            Set<String> described = new HashSet<String>();
            for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
                described.add(articleDescriptor.id);
                FolioPart<?> part = getPartsMap().get(articleDescriptor.id);
                if (part == null) {
                    // A non-null index makes an Article, and a null index makes an OtherFolioPart.
                    // Example: a descriptor with index 4 becomes article 4.
                    part = articleDescriptor.index != null
                            ? _folioFactory.createArticle(articleDescriptor, this)
                            : _folioFactory.createOtherFolioPart(articleDescriptor, this);
                    addPart(part);
                    changed = true;
                } else {
                    // As with sections, the update runs before the ||, so no part is skipped.
                    changed = part.updateWith(key, articleDescriptor) || changed;
                }
            }
            // Parts the descriptor leaves out are marked for deletion, except those whose current
            // server version is -1. Example: with parts a, b and c, a descriptor listing a and b,
            // and c at version 7, c is marked.
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
                if (!described.contains(part.getId()) && part.getCurrentServerVersion() != -1) {
                    part.markForDeletion(key);
                    changed = true;
                }
            }
        }

        return changed;
    }

    // endregion

    // region Persistence of the parts

    /**
     * Also writes the sections and parts that have been loaded; the folio's row comes first.
     */
    @Override
    public void persist() throws SQLException {
        // The folio row is written first; if it throws, no section or part is written.
        super.persist();

        // Sections and parts that were never loaded are skipped, so persist does not trigger a
        // load.
        if (_haveLoadedSections.get()) {
            for (Section section : _sections.values()) {
                section.persist();
            }
        }
        if (_haveLoadedParts.get()) {
            // Parts are persisted one after another; an SQLException from one stops the rest.
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values())) {
                part.persist();
            }
        }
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
        // The swap and the dirty flag happen under the write lock; the dispatch follows the
        // unlock, so listeners run without the lock.
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            _scrollPosition = scrollPosition;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // scrollPosition must not be null, because equals is called on it. force sends a message
        // even for an unchanged position.
        if (force || !scrollPosition.equals(oldPosition)) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * The dimension HTML articles are scaled to fill, set by the reader for this session.
     */
    public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
        _writeLock.lock();
        try {
            // Not a database field, so the value lasts only as long as this instance.
            _scaleHtmlArticlesToFillDimension = dimension;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The remote location of a local asset path of an instant-viewable folio: the asset under its article on the
     * exploded content service. Null when no article holds the path or no service is set.
     */
    public String getInstantViewingPath(String localPath) {
        String service = _settingsService.getString("Endpoints/ExplodedContentService");
        // Returns null at once when the service setting is missing or empty, or the path is null.
        if (Strings.isNullOrEmpty(service) || localPath == null) {
            return null;
        }
        // Articles are tried in list order, and the first whose root prefixes the path wins;
        // articles without a server id are passed over.
        for (Article article : getArticles()) {
            // The trailing separator stops root /f/a1 from matching a path under /f/a10.
            String root = article.getRoot().getAbsolutePath() + File.separator;
            if (article.getServerId() != null && localPath.startsWith(root)) {
                // The result is the service path joined with articles/, then the server id,
                // ";version=", the current server version and "/resources". Example: server id s9
                // at version 3 gives articles/s9;version=3/resources after the service part.
                StringBuilder path = new StringBuilder(UriUtils.combinePathParts(service, "articles/"));
                path.append(article.getServerId()).append(";version=").append(article.getCurrentServerVersion())
                        .append("/resources");
                // Each segment of the relative path is encoded on its own, so the slashes stay
                // separators. The form encoder turns spaces into +, which becomes %20. Example:
                // "img/a b.png" gives /img/a%20b.png.
                for (String segment : localPath.substring(root.length()).split("/")) {
                    try {
                        path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
                    } catch (UnsupportedEncodingException e) {
                        // Taken only if the checked encoding exception is thrown, which the
                        // platform does not do for UTF-8.
                        path.append('/').append(segment);
                    }
                }
                return path.toString();
            }
        }
        return null;
    }

    // endregion

    // region Getters

    public String getId() {
        // Each getter in this region reads its field under the read lock, which pairs with the
        // write lock held while descriptors are applied.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getIssueId() {
        _readLock.lock();
        try {
            return _issueId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle() {
        _readLock.lock();
        try {
            return _magazineTitle;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFolioNumber() {
        _readLock.lock();
        try {
            return _folioNumber;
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

    public String getStoreDescription() {
        _readLock.lock();
        try {
            return _storeDescription;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFilter() {
        _readLock.lock();
        try {
            return _filter;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrice() {
        _readLock.lock();
        try {
            return _price;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros() {
        _readLock.lock();
        try {
            return _priceAmountMicros;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode() {
        _readLock.lock();
        try {
            return _priceCurrencyCode;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntitlementType() {
        _readLock.lock();
        try {
            return _entitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDownloadEntitlementType() {
        _readLock.lock();
        try {
            return _downloadEntitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getDate() {
        _readLock.lock();
        try {
            return _date;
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

    public SupportedOrientations getSupportedOrientations() {
        _readLock.lock();
        try {
            return _supportedOrientations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * 0.0.0 until the server names it, which is below every parseable format.
     */
    public Version getFormatVersion() {
        _readLock.lock();
        try {
            return _formatVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion() {
        _readLock.lock();
        try {
            return _targetViewerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public int getPortraitPreviewVersion() {
        _readLock.lock();
        try {
            return _portraitPreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePreviewVersion() {
        _readLock.lock();
        try {
            return _landscapePreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A folio published to a stage subpath rather than production.
     */
    public Boolean isStage() {
        _readLock.lock();
        try {
            // Any non-empty subpath counts as stage; both null and "" count as production.
            return !Strings.isNullOrEmpty(_subpath);
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isRightBinding() {
        _readLock.lock();
        try {
            return _isRightBinding;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFree() {
        _readLock.lock();
        try {
            return _isFree;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isViewable() {
        _readLock.lock();
        try {
            return _isViewable;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstantViewable() {
        _readLock.lock();
        try {
            return _isInstantViewable;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True unless the folio targets a newer viewer than this one.
     */
    public boolean isCompatible() {
        Version target = getTargetViewerVersion();
        // A null target counts as compatible, and so does a target equal to this viewer's version.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public boolean isDownloading() {
        // True only while the running state-changing operation is a folio download.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * A folio can be downloaded only when it is free, entitled or the user is subscribed.
     */
    @Override
    public boolean canDownload() {
        return super.canDownload() && (isFree() || isEntitled() || isSubscribed());
    }

    /**
     * A paid folio with a product id that is neither entitled nor installed, while no operation runs on it.
     */
    public boolean canPurchase() {
        return isNewStateChangingOperationAllowed() && !isInstalled() && !isFree() && !isEntitled()
                && !isSubscribed() && !Strings.isNullOrEmpty(getProductId());
    }

    private boolean isEntitled() {
        // Any non-empty entitlement type counts as entitled.
        return !Strings.isNullOrEmpty(getEntitlementType());
    }

    private boolean isSubscribed() {
        // Without an injected library model, a folio is never treated as subscribed.
        return _libraryModel != null && _libraryModel.isCurrentlySubscribed();
    }

    // endregion

    // region Calculated properties

    /**
     * canPurchase follows the three calculated properties of ContentImpl.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        // canPurchase is appended after the base values, so getCalculatedChanges must take it out
        // only after super has removed its own values from the same queue.
        Queue<Object> values = super.getCalculatedPropertyValues();
        values.add(canPurchase());
        return values;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        // Removals must follow the order of the adds in getCalculatedPropertyValues, or values
        // would be compared with the wrong property.
        Object oldCanPurchase = oldValues.remove();
        // The snapshot is compared with the value now, which depends on installation, price,
        // entitlement, subscription, product id and any running operation.
        if ((Boolean) oldCanPurchase != canPurchase()) {
            changes.add(new PropertyChange<Folio>(this, "canPurchase", oldCanPurchase, canPurchase()));
        }
        return changes;
    }

    // endregion

    // region Helpers

    private void addChange(List<PropertyChange<Folio>> changes, String name, Object oldValue, Object newValue) {
        // Only records the change; the caller assigns the field. A null new value records nothing,
        // which matches the keep-on-null assignments in applyDescriptor.
        if (newValue != null && !newValue.equals(oldValue)) {
            changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
        }
    }

    /**
     * Copies the non-null descriptor fields that differ, recording a change for each. Runs under the write lock,
     * or in the constructor.
     */
    private void applyDescriptor(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
        // Each field follows the same pair of steps: record the change, then assign only a
        // non-null descriptor value. Example: price "1.99" with a null descriptor price keeps
        // "1.99" and records nothing.
        addChange(changes, "productId", _productId, d.productId);
        _productId = d.productId != null ? d.productId : _productId;
        addChange(changes, "issueId", _issueId, d.issueId);
        _issueId = d.issueId != null ? d.issueId : _issueId;
        addChange(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _magazineTitle = d.magazineTitle != null ? d.magazineTitle : _magazineTitle;
        addChange(changes, "folioNumber", _folioNumber, d.folioNumber);
        _folioNumber = d.folioNumber != null ? d.folioNumber : _folioNumber;
        addChange(changes, "description", _description, d.description);
        _description = d.description != null ? d.description : _description;
        addChange(changes, "storeDescription", _storeDescription, d.storeDescription);
        _storeDescription = d.storeDescription != null ? d.storeDescription : _storeDescription;
        addChange(changes, "subpath", _subpath, d.subpath);
        _subpath = d.subpath != null ? d.subpath : _subpath;
        addChange(changes, "filter", _filter, d.filter);
        _filter = d.filter != null ? d.filter : _filter;
        addChange(changes, "price", _price, d.price);
        _price = d.price != null ? d.price : _price;
        addChange(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceAmountMicros = d.priceAmountMicros != null ? d.priceAmountMicros : _priceAmountMicros;
        addChange(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        _priceCurrencyCode = d.priceCurrencyCode != null ? d.priceCurrencyCode : _priceCurrencyCode;
        addChange(changes, "entitlementType", _entitlementType, d.entitlementType);
        _entitlementType = d.entitlementType != null ? d.entitlementType : _entitlementType;
        addChange(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberId = d.subscriberId != null ? d.subscriberId : _subscriberId;
        addChange(changes, "subscriberType", _subscriberType, d.subscriberType);
        _subscriberType = d.subscriberType != null ? d.subscriberType : _subscriberType;
        addChange(changes, "date", _date, d.date);
        _date = d.date != null ? d.date : _date;
        addChange(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _targetDimensions = d.targetDimensions != null ? d.targetDimensions : _targetDimensions;
        // The descriptor's orientation field feeds supportedOrientations.
        addChange(changes, "supportedOrientations", _supportedOrientations, d.orientation);
        _supportedOrientations = d.orientation != null ? d.orientation : _supportedOrientations;
        addChange(changes, "formatVersion", _formatVersion, d.formatVersion);
        _formatVersion = d.formatVersion != null ? d.formatVersion : _formatVersion;
        addChange(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _targetViewerVersion = d.targetViewerVersion != null ? d.targetViewerVersion : _targetViewerVersion;
        addChange(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _isRightBinding = d.isRightBinding != null ? d.isRightBinding : _isRightBinding;
        addChange(changes, "isFree", _isFree, d.isFree);
        _isFree = d.isFree != null ? d.isFree : _isFree;
        addChange(changes, "downloadSize", _downloadSize, d.downloadSize);
        _downloadSize = d.downloadSize != null ? d.downloadSize : _downloadSize;
        // The descriptor's serverVersion goes into currentServerVersion.
        addChange(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _currentServerVersion = d.serverVersion != null ? d.serverVersion : _currentServerVersion;
        addChange(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
        _portraitPreviewVersion = d.portraitPreviewVersion != null ? d.portraitPreviewVersion : _portraitPreviewVersion;
        addChange(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
        _landscapePreviewVersion = d.landscapePreviewVersion != null ? d.landscapePreviewVersion : _landscapePreviewVersion;
        // A root from the descriptor replaces the stored one; null keeps it.
        addChange(changes, "root", _root, d.root);
        _root = d.root != null ? d.root : _root;
    }

    /**
     * Sets one of the key-guarded fields by its property name and dispatches the change.
     */
    private void setGuarded(ModificationKey key, String name, Object value) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        Queue<Object> oldValues = getCalculatedPropertyValues();
        _writeLock.lock();
        try {
            // name selects the field, and any name other than the two flags is treated as
            // downloadEntitlementType.
            if (name.equals("isViewable")) {
                addChange(changes, name, _isViewable, value);
                // For the two flags, value must be a non-null Boolean, as it is unboxed here.
                _isViewable = (Boolean) value;
            } else if (name.equals("isInstantViewable")) {
                addChange(changes, name, _isInstantViewable, value);
                _isInstantViewable = (Boolean) value;
            } else {
                // addChange ignores null new values, so this case compares by hand to record a
                // change to null as well. Example: "sub" to null records (downloadEntitlementType,
                // sub, null).
                if (value != null ? !value.equals(_downloadEntitlementType) : _downloadEntitlementType != null) {
                    changes.add(new PropertyChange<Folio>(this, name, _downloadEntitlementType, value));
                }
                _downloadEntitlementType = (String) value;
            }
            if (!changes.isEmpty()) {
                // The folio is marked unsaved only when a field actually changed.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        changes.addAll(getCalculatedChanges(oldValues));
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public String toString() {
        return "[Folio " + getId() + "]";
    }

    // endregion

    // region Fields

    @Inject
    FolioFactory _folioFactory;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    FileUtils _fileUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * Flags for the two lazy loads, each also used as the monitor for its load.
     */
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * Keyed by section name, with "" for the default section.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Holds the Article parts of _parts in index order, reversed when the folio is right-bound.
     */
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    /**
     * Session-only state, not a database field.
     */
    private Dimension _scaleHtmlArticlesToFillDimension = null;

    @DatabaseField(columnName = "id")
    protected String _id = null;

    @DatabaseField(columnName = "productId")
    protected String _productId = null;

    @DatabaseField(columnName = "issueId")
    protected String _issueId = null;

    @DatabaseField(columnName = "magazineTitle")
    protected String _magazineTitle = null;

    @DatabaseField(columnName = "folioNumber")
    protected String _folioNumber = null;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    protected String _description = null;

    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    protected String _storeDescription = null;

    @DatabaseField(columnName = "subpath")
    protected String _subpath = null;

    @DatabaseField(columnName = "filter")
    protected String _filter = null;

    @DatabaseField(columnName = "price")
    protected String _price = null;

    @DatabaseField(columnName = "priceAmountMicros")
    protected String _priceAmountMicros = null;

    @DatabaseField(columnName = "priceCurrencyCode")
    protected String _priceCurrencyCode = null;

    @DatabaseField(columnName = "entitlementType")
    protected String _entitlementType = null;

    @DatabaseField(columnName = "downloadEntitlementType")
    protected String _downloadEntitlementType = null;

    @DatabaseField(columnName = "subscriberId")
    protected String _subscriberId = null;

    @DatabaseField(columnName = "subscriberType")
    protected String _subscriberType = null;

    @DatabaseField(columnName = "date")
    protected Date _date = null;

    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    protected TargetDimension _targetDimensions = null;

    @DatabaseField(columnName = "supportedOrientations")
    protected SupportedOrientations _supportedOrientations = null;

    /**
     * Stored serialized, and 0.0.0 until a descriptor supplies a format version.
     */
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    protected Version _formatVersion = new Version(0, 0, 0);

    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    protected Version _targetViewerVersion = null;

    @DatabaseField(columnName = "isRightBinding")
    protected boolean _isRightBinding = false;

    @DatabaseField(columnName = "isFree")
    protected boolean _isFree = false;

    @DatabaseField(columnName = "isViewable")
    protected boolean _isViewable = false;

    @DatabaseField(columnName = "isInstantViewable")
    protected boolean _isInstantViewable = false;

    /**
     * -1 until a descriptor supplies a size.
     */
    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1L;

    @DatabaseField(columnName = "portraitPreviewVersion")
    protected int _portraitPreviewVersion = -1;

    @DatabaseField(columnName = "landscapePreviewVersion")
    protected int _landscapePreviewVersion = -1;

    /**
     * Stored serialized under a column name of its own, distinct from the article's
     * articleScrollPosition.
     */
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    // endregion
}
