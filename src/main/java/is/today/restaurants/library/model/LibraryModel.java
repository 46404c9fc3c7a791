/*
 * Holds the library state: folios keyed by id and subscriptions keyed by their hash key. Both live
 * in signaling maps that are filled from their DAOs the first time they are accessed. Writes are
 * gated by a ModificationKey that registerOperation hands to the single allowed state-changing
 * operation; operationComplete replaces that key, so the finished operation's copy stops
 * validating. update, signIn, signOut and subscribe create operations through the factory and
 * start them on the background executor. Changes to isSignedIn, isCurrentlySubscribed and
 * currentStateChangingOperation are announced on _changedSignal. Map mutations lock on this, while
 * first-time loads lock on the matching load flag.
 */
package is.today.restaurants.library.model;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationOwner;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.library.operation.SignOut;
import is.today.restaurants.library.operation.Subscribe;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.model.Subscription;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.PurchasingService;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel
    implements OperationOwner
{
    /* ========================================================================================== */
    /* Fields                                                                                     */
    /* ========================================================================================== */

    @Inject
    AssetUtils        _assetUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioFactory      _folioFactory;
    @Inject
    OperationFactory  _operationFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SettingsService   _settingsService;
    @Inject
    SignalFactory       _signalFactory;
    /**
     * validateKey compares keys by identity, and operationComplete replaces this key with a new
     * one. Only the exact instance given to the current state-changing operation is accepted. The
     * field is never null, so a null key never validates.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Holds every registered operation by its id until operationComplete removes it.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations
                                               = new SignalingHashMap<String, Operation<?>>();
    /**
     * Holds at most one operation at a time. It is set in registerOperation and cleared in
     * operationComplete, always under this lock.
     */
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * The flag is flipped to true before the DAO is read. The load therefore runs once even when
     * it fails with an SQLException, and it is not retried later.
     */
    private AtomicBoolean       _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean     _haveLoadedSubscriptions = new AtomicBoolean(false);
    private final SignalingHashMap<String, Folio> _folios
                        = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions
                        = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    /**
     * Read and written only under this lock, and changed only by a caller holding the current
     * modification key.
     */
    private String              _serverLastModifiedDate = null;
    /**
     * The open subscription (null end date) that refreshIsCurrentlySubscribed last picked, or null
     * when none is open; isCurrentlySubscribed tests this value.
     */
    private Subscription        _activeSubscription = null;

    /**
     * Registered with addOnce on a cancelled update's removed signal, so the deferred sign-out
     * runs at most once per cancelled update.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> t)
        {
            _signOut();
        }
    };

    /**
     * Attached only to the current active subscription. Any endDate change in a dispatched batch
     * re-runs the refresh, once for each matching change in the list.
     */
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler
                                        = new Signal.Handler<List<PropertyChange<Subscription>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> t)
        {
            for (PropertyChange<Subscription> change : t)
            {
                if (change.getPropertyName().equals("endDate"))
                {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    /**
     * The old value is taken as the negation of the new one. A dispatch of true is reported as
     * isSignedIn going from false to true.
     */
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean authenticated)
        {
            // Unboxing a null Boolean here would throw a NullPointerException.
            boolean nowAuthenticated = authenticated;
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this,
                                                        "isSignedIn",
                                                        !nowAuthenticated,
                                                        nowAuthenticated));
        }
    };

    /* ========================================================================================== */
    /* Public Methods                                                                             */
    /* ========================================================================================== */

    @Inject public LibraryModel(SignalFactory signalFactory,
                                AuthenticationProvider authenticationProvider)
    {
        // The signal is created before the handler is registered, because that handler dispatches
        // on _changedSignal.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;

        /* setup signal handlers
         */
        _authenticationProvider.getAuthenticationChangedSignal()
                                                    .add(_authenticationChangedHandler);
    }

    /**
     * Returns the same map instance whether or not loading fails, so callers may keep the
     * reference and listen to it.
     */
    public SignalingMap<String, Folio> getFolios()
    {
        SignalingHashMap<String, Folio> folios = _folios;
        try
        {
            folios = _getFolios();
        }
        catch (SQLException sqle)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                     sqle,
                     "There was a problem accessing the Database");
        }
        return folios;
    }

    /**
     * The outer lock on the flag makes a second caller wait until the first load has finished,
     * rather than see a half-filled map. getAndSet lets only the first caller read the DAO. The
     * inner lock on this keeps the puts from interleaving with addFolios and removeFolios. When
     * two rows share an id, the later one replaces the earlier.
     */
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException
    {
        synchronized(_haveLoadedFolios)
        {
            if(!_haveLoadedFolios.getAndSet(true))
            {
                synchronized(this)
                {
                    try
                    {
                        for(Folio folio : Folio.getDao())
                        {
                            _folios.put(folio.getId(), folio);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE,
                                 sqle,
                                 "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }


    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions()
    {
        return _getSubscriptions();
    }

    /**
     * The load calls refreshIsCurrentlySubscribed, which calls back into this method. That
     * re-entry takes both monitors again, which Java allows because monitors are reentrant. It
     * finds the flag already true and returns the now fully filled map.
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions()
    {
        synchronized(_haveLoadedSubscriptions)
        {
            if(!_haveLoadedSubscriptions.getAndSet(true))
            {
                try
                {
                    synchronized(this)
                    {
                        for(Subscription subscripton : Subscription.getDao())
                        {
                            _subscriptions.put(subscripton.getHashKey(), subscripton);
                        }
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException sqle)
                {
                    DpsLog.e(DpsLogCategory.DATABASE,
                             sqle,
                             "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }



    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Loading through _getFolios before the merge makes sure the stored folios are read in first.
     * A later lazy load would otherwise overwrite these additions with stored versions. Duplicate
     * ids in the list collapse, and the last one wins.
     */
    public void addFolios(ModificationKey key, List<Folio> folios)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in "
                                                + "order to modify this item");
        }

        try
        {

            Map<String, Folio> toAdd = new HashMap<String, Folio>();
            for (Folio folio : folios)
            {
                toAdd.put(folio.getId(), folio);
            }
            SignalingHashMap<String, Folio> map = _getFolios();
            synchronized(this)
            {
                map.putAll(toAdd);
            }
        }
        catch(SQLException sqle)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                     sqle,
                     "There was a problem accessing the Database");
        }

    }

    /**
     * Accepts the model's key or, failing that, a key that every listed folio accepts. With an
     * invalid model key and an empty list the loop never runs, success stays false, and the method
     * throws.
     */
    public void removeFolios(ModificationKey key, List<Folio> folios)
    {
        boolean success = validateKey(key);
        if (!success)
        {
            // every folio must accept the key
            for (Folio folio : folios)
            {
                success = folio.validateKey(key);
                if (!success)
                {
                    break;
                }
            }
        }
        if (!success)
        {
            throw new IllegalArgumentException("You must have the modificationKey in "
                                                + "order to modify this item");
        }

        try
        {
            List<String> toRemove = new ArrayList<String>();
            for (Folio folio : folios)
            {
                toRemove.add(folio.getId());
            }

            SignalingHashMap<String, Folio> map = _getFolios();
            synchronized(this)
            {
                map.removeAll(toRemove);
            }
        }
        catch(SQLException sqle)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                     sqle,
                     "There was a problem accessing the Database");
        }

    }

    /**
     * Entries are keyed by hash key, so a subscription equal by key to an existing one replaces
     * it. The active subscription is recomputed while still holding the lock.
     */
    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in "
                                                + "order to modify this item");
        }

        Map<Subscription.SubscriptionHashKey, Subscription> toAdd = new HashMap<Subscription.SubscriptionHashKey,
                                                                   Subscription>();
        for (Subscription subscription : subscriptions)
        {
            toAdd.put(subscription.getHashKey(), subscription);
        }

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> map = _getSubscriptions();
        synchronized(this)
        {
            map.putAll(toAdd);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * Only the model's own key is accepted here, unlike removeFolios. The active subscription is
     * re-evaluated after removal, so removing the open one clears the subscribed state.
     */
    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in "
                                                + "order to modify this item");
        }

        List<Subscription.SubscriptionHashKey> toRemove = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions)
        {
            toRemove.add(subscription.getHashKey());
        }

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> map = _getSubscriptions();
        synchronized(this)
        {
            map.removeAll(toRemove);
            refreshIsCurrentlySubscribed();
        }
    }


    /**
     * Returns null when another state-changing operation is registered, or when start reports a
     * double start.
     */
    public LibraryUpdate update()
    {
        LibraryUpdate update = null;
        if (getCurrentStateChangingOperation() == null)
        {
            update = _operationFactory.createUpdate(this);
            try
            {
                update.start(_executor);
            } catch (Operation.DoubleStartException dse)
            {
                DpsLog.w(DpsLogCategory.MODEL,
                         dse,
                         "Unexpected double start");
                update = null;
            }
        }
        return update;
    }

    /**
     * Returns null in the same cases as update.
     */
    public SignIn signIn(String username, String password)
    {
        SignIn signIn = null;
        if (getCurrentStateChangingOperation() == null)
        {
            signIn = _operationFactory.createSignIn(username, password, null);
            try
            {
                signIn.start(_executor);
            } catch (Operation.DoubleStartException dse)
            {
                DpsLog.w(DpsLogCategory.MODEL,
                         dse,
                         "Unexpected double start");
                signIn = null;
            }
        }
        return signIn;
    }

    /**
     * With no state-changing operation running, the sign-out starts now. A running LibraryUpdate
     * is cancelled instead, and the sign-out is chained to its removal while this call returns
     * null. Any other running state-changing operation also gives null, and nothing is done.
     */
    public SignOut signOut()
    {
        SignOut out = null;

        Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
        if (stateChangingOperation == null)
        {
            out = _signOut();
        }
        else
        {
            // a running update is cancelled and the sign out follows once it is removed
            if (stateChangingOperation instanceof LibraryUpdate)
            {
                LibraryUpdate update = (LibraryUpdate) stateChangingOperation;
                // The handler is added before cancel so it is already listening when the update is
                // removed.
                update.getRemovedSignal().addOnce(_chainedSignOutHandler);
                update.cancel();
            }
        }

        return out;
    }

    /**
     * Rechecks the slot because the chained call runs later. If another state-changing operation
     * has taken the slot by then, no sign-out starts.
     */
    private SignOut _signOut()
    {
        SignOut signOut = null;
        if (getCurrentStateChangingOperation() == null)
        {
            signOut = _operationFactory.createSignOut();
            try
            {
                signOut.start(_executor);
            } catch (Operation.DoubleStartException dse)
            {
                DpsLog.w(DpsLogCategory.MODEL,
                         dse,
                         "Unexpected double start");
                signOut = null;
            }
        }
        return signOut;
    }

    /**
     * Returns null only when another state-changing operation is registered. On a double start the
     * already created operation is still returned.
     */
    public Subscribe subscribe(String product, PurchasingService.PurchaseResponse response)
    {
        Subscribe subscribe = null;
        if (getCurrentStateChangingOperation() == null)
        {
            subscribe = _operationFactory.createSubscribe(this, product, response);
            try
            {
                subscribe.start(_executor);
            } catch (Operation.DoubleStartException dse)
            {
                DpsLog.w(DpsLogCategory.MODEL,
                        dse,
                        "Unexpected double start");
            }
        }
        return subscribe;
    }

    public synchronized boolean validateKey(ModificationKey key)
    {
        return (key == _modificationKey);
    }

    public synchronized Operation<?> getCurrentStateChangingOperation()
    {
        return _currentStateChangingOperation;
    }

    /**
     * A second state-changing operation is rejected before anything is recorded, so it never
     * enters _currentOperations. The key is handed over before the change is dispatched, so
     * listeners can see an operation that already holds it.
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation)
    {
        List<PropertyChange<LibraryModel>> changes = null;
        if (operation.isStateChanging())
        {
            if(_currentStateChangingOperation == null)
            {
                _currentStateChangingOperation = operation;
                operation.provideKey(_modificationKey);
                changes = PropertyChange.createList(this,
                               "currentStateChangingOperation",
                               null,
                               _currentStateChangingOperation);
            }
            else
            {
                throw new IllegalArgumentException("Cannot add a StateChanging "
                           + "Operation when one already exists");
            }
        }

        _currentOperations.put(operation.getId(), operation);

        if (changes != null)
        {
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Swapping in a new key right after clearing the slot means the finished operation's key stops
     * working. Non-state-changing operations are only removed from the map, with no dispatch.
     */
    @Override
    public synchronized void operationComplete(Operation<?> operation)
    {
        _currentOperations.remove(operation.getId());

        if(_currentStateChangingOperation == operation)
        {
            _currentStateChangingOperation = null;
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes
                            = PropertyChange.createList(this,
                                           "currentStateChangingOperation",
                                           operation,
                                           null);
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Read under this lock, matching the locked write in setServerLastModifiedDate.
     */
    public synchronized String getServerLastModifiedDate()
    {
        return _serverLastModifiedDate;
    }

    /**
     * The value is stored as given, null included; no change is dispatched.
     */
    public void setServerLastModifiedDate(ModificationKey key, String lastModifiedDate)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in "
                                                + "order to modify this item");
        }

        synchronized(this)
        {
            _serverLastModifiedDate = lastModifiedDate;
        }
    }

    /**
     * Read live from the provider on each call rather than cached.
     */
    public boolean isSignedIn()
    {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Loading the subscriptions runs refreshIsCurrentlySubscribed. The first call therefore sets
     * _activeSubscription from the stored data before it is tested.
     */
    public boolean isCurrentlySubscribed()
    {
        if(!_haveLoadedSubscriptions.get())
        {
            _getSubscriptions();
        }
        return (_activeSubscription != null);
    }

    /**
     * Picks the first subscription without an end date that the values iteration yields. The
     * endDate handler moves from the old active subscription to the new one. For example, if
     * active A gains an end date while B is open, the handler moves from A to B, and the change is
     * dispatched as false to true.
     */
    private void refreshIsCurrentlySubscribed()
    {
        boolean subscribedChanged = false;
        boolean newIsSubscribed = false;

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();

        synchronized(this)
        {
            for (Subscription subscription : subscriptions.values())
            {
                boolean hasEnded = (subscription.getEndDate() != null);
                if (!hasEnded)
                {
                    newIsSubscribed = true;
                    if (_activeSubscription != subscription)
                    {
                        subscribedChanged = true;
                        if (_activeSubscription != null)
                        {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }

                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }

                    break;
                }

            }

            // No open subscription remains, so the subscribed state switches off.
            if (!newIsSubscribed && (_activeSubscription != null))
            {
                subscribedChanged = true;
                _activeSubscription = null;
            }
        }

        // Dispatched after leaving the lock, and only when the active subscription actually
        // changed.
        if (subscribedChanged)
        {
            _changedSignal.dispatch(PropertyChange.createList(this,
                                                              "isCurrentlySubscribed",
                                                              !newIsSubscribed,
                                                              newIsSubscribed));
        }
    }

    /**
     * Subscriptions are persisted before folios, which also triggers the lazy loads if needed. An
     * SQLException stops the remaining items and is only logged.
     */
    public void persist()
    {
        try
        {
            for (Subscription subscription : _getSubscriptions().values())
            {
                subscription.persist();
            }

            for (Folio folio : _getFolios().values())
            {
                folio.persist();
            }
        }
        catch (SQLException sqle)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                     sqle,
                     "Error when trying to persist LibraryModel state to database");
        }
    }

    /* ========================================================================================== */
    /* Fields                                                                                     */
    /* ========================================================================================== */
    final AuthenticationProvider    _authenticationProvider;
    /**
     * Kept as SignalImpl so the model can dispatch, while getChangedSignal exposes it only as a
     * Signal.
     */
    private final SignalFactory.SignalImpl
                <List<PropertyChange<LibraryModel>>> _changedSignal;
}
