package is.today.restaurants.library.operation;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks live operations by id under a read-write lock. The next UUID is computed ahead on the
 * background executor, so registration usually finds one ready.
 */
@Singleton
public class OperationManager {

    // ================================================================================
    // Properties
    // ================================================================================

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    private FutureTask<String> _uuidRequest = null;

    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;

        // The first id is requested at construction, before any operation registers.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    // ================================================================================
    // Public API
    // ================================================================================

    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        // The lock covers only fetching the reference. Callers that read or iterate the returned
        // map do so without it.
        _readLock.lock();

        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    // ================================================================================
    // Internal Operation API
    // ================================================================================

    /**
     * <p>
     * This method assigns a UUID value to the Operation if
     * it does not have one already and saves the Operation
     * in a hash map.
     * </p>
     * <p>
     * This method is typically called when a new Operation
     * is registered with its manager.
     * </p>
     * 
     * @param operation An instance of Operation to be saved and tracked
     */
    @SuppressWarnings("rawtypes")
    void registerOperation(Operation<?> operation) {
        _writeLock.lock();

        try {
            // Only operations without an id get a generated one, and caller-supplied ids are kept.
            // A second operation with an existing id replaces the earlier map entry.
            if(operation.getId() == null)
                try {
                    operation.setId(generateOperationId());
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                } catch(ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                }

            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * <p>
     * This method removes a completed Operation from the manager's hash map.
     * </p>
     * <p>
     * This method is typically called whenever an Operation completes its execution.
     * </p>
     * 
     * @param operation An instance of Operation to be removed from the manager
     */
    void operationComplete(Operation<?> operation) {
        _writeLock.lock();

        try {
            // Removes whatever entry is stored under this operation's id.
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the prefetched UUID, such as "Native-" followed by a random UUID string. The finally
     * block starts the next request even when get() throws. Callers hold the write lock, so only
     * one thread swaps _uuidRequest at a time.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

}
