package is.today.restaurants.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.model.Marketplace;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.Receipt;
import is.today.restaurants.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A store subscription, made from its receipt. It is active while it has no end date. The library model keys its
 * subscriptions by {@link SubscriptionHashKey}, so receipts for the same product and start date merge into one.
 * Besides its own key, writes accept the library model's key.
 */
@DatabaseTable
public class Subscription extends ContentImpl<Subscription> {

    // region Persistence

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Subscription, String> _dao = null;

    public static Dao<Subscription, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Subscription.class);
        }
        return _dao;
    }

    @Override
    protected Dao<Subscription, String> getInternalDao() throws SQLException {
        return getDao();
    }

    // endregion

    /**
     * Identifies a subscription by product id and start date.
     */
    public static class SubscriptionHashKey {

        private final String _productId;
        private final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate) {
            _productId = productId;
            _startDate = startDate;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubscriptionHashKey)) {
                return false;
            }
            SubscriptionHashKey other = (SubscriptionHashKey) o;
            return Objects.equal(_productId, other._productId) && Objects.equal(_startDate, other._startDate);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(_productId, _startDate);
        }
    }

    // region Construction

    /**
     * Needed by Ormlite.
     */
    Subscription() {
        super();
    }

    Subscription(Receipt receipt) {
        super(NEW_INSTANCE);

        _productId = receipt.productId;
        _marketplace = receipt.marketplace;
        _purchaseToken = receipt.purchaseToken;
        _userId = receipt.userId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
    }

    @Override
    public void postConstruct() {
        addToCache(Subscription.class);

        super.postConstruct();
    }

    // endregion

    public SubscriptionHashKey getHashKey() {
        _readLock.lock();
        try {
            return new SubscriptionHashKey(_productId, _startDate);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null while the subscription is active.
     */
    public Date getEndDate() {
        _readLock.lock();
        try {
            return _endDate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A subscription has nothing to download.
     */
    @Override
    public long getDownloadSize() {
        return 0;
    }

    /**
     * The library model's key is accepted as well as the subscription's own.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return super.validateKey(modificationKey) || (_libraryModel != null && _libraryModel.validateKey(modificationKey));
    }

    /**
     * Takes the token, user and end date of a newer receipt for this subscription.
     *
     * @return true if anything changed.
     * @throws IllegalArgumentException if the key is not valid or the receipt is for another subscription.
     */
    public boolean updateWith(ModificationKey key, Receipt receipt) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        if (!getHashKey().equals(new SubscriptionHashKey(receipt.productId, receipt.subscriptionStartDate))) {
            throw new IllegalArgumentException("A Subscription cannot be updated with a Receipt of another subscription");
        }

        List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
        _writeLock.lock();
        try {
            if (receipt.purchaseToken != null && !receipt.purchaseToken.equals(_purchaseToken)) {
                changes.add(new PropertyChange<Subscription>(this, "purchaseToken", _purchaseToken, receipt.purchaseToken));
                _purchaseToken = receipt.purchaseToken;
            }
            if (receipt.userId != null && !receipt.userId.equals(_userId)) {
                changes.add(new PropertyChange<Subscription>(this, "userId", _userId, receipt.userId));
                _userId = receipt.userId;
            }
            if (!Objects.equal(_endDate, receipt.subscriptionEndDate)) {
                changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
                _endDate = receipt.subscriptionEndDate;
            }
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
        return !changes.isEmpty();
    }

    @Override
    public String toString() {
        return "[Subscription " + _productId + " " + _startDate + "]";
    }

    // region Fields

    @Inject
    LibraryModel _libraryModel;

    @DatabaseField(columnName = "productId")
    protected String _productId = null;

    @DatabaseField(columnName = "marketplace")
    protected Marketplace _marketplace = null;

    @DatabaseField(columnName = "purchaseToken")
    protected String _purchaseToken = null;

    @DatabaseField(columnName = "userId")
    protected String _userId = null;

    @DatabaseField(columnName = "startDate")
    protected Date _startDate = null;

    @DatabaseField(columnName = "endDate")
    protected Date _endDate = null;

    // endregion
}
