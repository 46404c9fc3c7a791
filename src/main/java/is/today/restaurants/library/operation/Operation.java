package is.today.restaurants.library.operation;

import com.j256.ormlite.field.DatabaseField;

import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.exceptions.OperationException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Section;
import is.today.restaurants.persistence.PostConstruct;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class allows asynchronous processes to be managed. Sub-classes
 * can override the {@link Operation#doWork()} method to implement specific
 * behavior. Operations utilize the {@code Executor} passed in the
 * {@link Operation#start(Executor)} method to begin execution.
 */
public class Operation<T> implements PostConstruct, Runnable
{
	/*************************************************************************
	 * Static Helper Methods
	 *************************************************************************/

	/**
	 * Given an id and an owner, this method looks up the appropriate operation
	 * data using the appropriate DAO/Table based on the type of owner passed in
	 * (currently Folio and Section).
	 * 
	 * @param owner The Owner that we'll use to determine which operation table
	 *            to query against
	 * @param id The id of the operation to lookup
	 * @return an Operation if one was found, otherwise null
	 * @throws SQLException if there is problem raised by ORMLite
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
	{
		// Tables are queried in a fixed order and the first match wins. An owner that is neither a
		// Folio nor a Section returns null without logging.
		Operation<?> operation;
		if (owner instanceof Folio)
		{
			operation = FolioDownload.getDao().queryForId(id);
			if (operation != null)
				return operation;
			operation = FolioUpdate.getDao().queryForId(id);
			if (operation != null)
				return operation;
			operation = FolioArchive.getDao().queryForId(id);
			if (operation != null)
				return operation;
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		}
		else if (owner instanceof Section)
		{
			operation = SectionDownload.getDao().queryForId(id);
			if (operation != null)
				return operation;
			operation = SectionUpdate.getDao().queryForId(id);
			if (operation != null)
				return operation;
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}
		return null;
	}

	/**
	 * A {@link CancellationException} thrown if an Operation is suspended.
	 * 
	 */
	public static class SuspensionException extends CancellationException
	{
		private static final long	serialVersionUID	= 1L;
	}

	/**
	 * A {@link CancellationException} thrown if an Operation is paused.
	 * 
	 */
	public static class PausedException extends CancellationException
	{
		private static final long	serialVersionUID	= 1L;
	}

	/*************************************************************************
	 * Instance Variables - Injected
	 *************************************************************************/

	/** A reference to the Executor so operations can be easily resumed. */
	@Inject
	BackgroundExecutor			_executor;
	/** The operation manager, so we can register this operation */
	@Inject
	OperationManager			_operationManager;
	/** A reference to the signal factory, so we can create new signals */
	@Inject
	SignalFactory				_signalFactory;

	/*************************************************************************
	 * Instance Variables
	 *************************************************************************/

	/** The owner of the Operation, one that can register it if desired */
	protected OperationOwner	_owner;
	/** This is the latch that processes wait on to know when the task ends */
	private CountDownLatch		_latch			= new CountDownLatch(1);

	/** An {@code AtomicBoolean} to track if this task has ever been scheduled */
	protected AtomicBoolean		_started		= new AtomicBoolean(false);

	/** Track whether this task has had postConstruct called yet */
	private boolean				_hasPostConstructed	= false;

	/**
	 * Primary key of the operation's table. It stays null until setId is called.
	 */
	@DatabaseField(columnName = "id", id = true)
	private String				_id				= null;
	/** The lock guarding the current state of the object */
	private Object				_stateLock		= new Object();
	/**
	 * The state is persisted. When a restored operation was ACTIVE, postConstruct turns it into
	 * PAUSED.
	 */
	@DatabaseField(columnName = "state")
	private OperationState		_state			= OperationState.INITIALIZED;
	/** The throwable for tracking unexpected failures */
	private Throwable			_throwable		= null;
	/** Progress in whatever form the child class defines it as */
	protected T					_progress		= null;

	@DatabaseField(columnName = "isCancelable")
	protected boolean			_isCancelable		= false;
	@DatabaseField(columnName = "isPausable")
	protected boolean			_isPausable		= false;
	@DatabaseField(columnName = "isDeterminate")
	protected boolean			_isDeterminate		= false;

	/**
	 * True by default, so a failure cleans up and removes the operation. When false, a failed
	 * operation stays registered so it can be resumed.
	 */
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean			_isFailureTerminal	= true;

	protected ModificationKey	_key				= null;
	/**
	 * Separate locks keep id, throwable, progress and flag reads from contending with _stateLock.
	 */
	protected final Object		_idLock				= new Object();
	protected final Object		_throwableLock		= new Object();
	protected final Object		_progressLock		= new Object();
	protected final Object		_isFailureTerminalLock	= new Object();

	@DatabaseField(columnName = "isStateChanging")
	private boolean				_isStateChanging;

	/*************************************************************************
	 * Signals
	 *************************************************************************/

	/** A signal to notify that this operation has finished */
	private SignalFactory.SignalImpl<Operation<T>>	_workDoneSignal;
	/** A signal to notify that this operation has been removed */
	private SignalFactory.SignalImpl<Operation<T>>	_removedSignal;
	/** A signal to notify that this operation has had a progress update */
	private SignalFactory.SignalImpl<Operation<T>>	_progressSignal;
	/** A signal to notify that this operation has had a state change */
	private SignalFactory.SignalImpl<Operation<T>>	_stateChangeSignal;

	/*************************************************************************
	 * Initialization
	 *************************************************************************/

	public Operation()
	{
		//Used by the injection adapter
	}

	/**
	 * Protected constructor to initialize the Operation
	 * 
	 * @param isStateChanging whether this Operation changes the state of
	 *            content
	 */
	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}

	/*************************************************************************
	 * PostConstruct Methods
	 *************************************************************************/

	@Override
	public void postConstruct()
	{
		// The flag is set first, so shouldPostConstruct refuses any repeated call.
		_hasPostConstructed = true;

		//Operations are restored from disk in a paused state to enable resuming
		if (isActive())
			_state = OperationState.PAUSED;

		//Signals are not injected, so we need to create them
		_workDoneSignal = _signalFactory.createSignal();
		// Until these exist, setState and updateProgress skip dispatching. triggerCompletion
		// dispatches without a null check, so postConstruct must run before any completion.
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		//Register the Operation with the OperationManager
		_operationManager.registerOperation(this);
	}

	/**
	 * Member injection can run more than once on an instance. This guard keeps registration and
	 * signal creation to a single time.
	 */
	@Override
	public boolean shouldPostConstruct()
	{
		//This should only be called once, as it can be the result of a member injection
		return !_hasPostConstructed;
	}

	/*************************************************************************
	 * Getters/Setters
	 *************************************************************************/

	/**
	 * Sets the OperationOwner for this Operation and registers it with the given
	 * OperationOwner
	 * @param owner
	 */
	public void setOwner(OperationOwner owner)
	{
		// A null owner is ignored and the previous owner kept. triggerCompletion calls _owner
		// unconditionally, so an owner must be set before the operation completes.
		if (owner != null)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	/**
	 * This is the only way to launch the operation. it will schedule this Task
	 * with the passed in Executor, and if the execution succeeds, this task can
	 * never be scheduled again.
	 * 
	 * @param executor the {@code Executor} to run this task.
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet lets only one caller schedule the operation. triggerCompletion clears the
		// flag, and that is what lets resume() start the operation again.
		if (_started.getAndSet(true))
			throw new DoubleStartException("An Operation can't be started more than once");

		executor.execute(this);
	}

	@Override
	public void run()
	{
		//Set the name of the thread for sanity in traces, but track the old name
		Thread thread = Thread.currentThread();
		String oldName = thread.getName();
		// For example, "LoadPreview@1b6d3586" while this operation runs.
		thread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

		//Starting cannot be stopped at this point
		_started.set(true);
		try
		{
			//Try to update our state to reflect this 
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
				checkForInterruption();

			//Go do work 
			doWork();

			//Attempt to set the state to Completed
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				// doWork returned while the operation was paused or stopped. This waits for
				// resume, or throws, and then retries the transition. Any other state is left
				// unchanged.
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch (SuspensionException se)
		{
			//Suspended operations are not cleaned up, we intend to set suspension regardless
			setState(OperationState.SUSPENDED);
		}
		catch (CancellationException e)
		{
			//We were cancelled (not suspended) so let's update our state
			setState(OperationState.CANCELLED);
		}
		catch (Throwable t)
		{
			//Something else happened, and we should capture it for potential reporting
			DpsLog.e(DpsLogCategory.OPERATIONS, t);
			synchronized (_throwableLock)
			{
				_throwable = t;
			}

			// The throwable is stored before the state changes, so listeners reacting to FAILED
			// can read it.
			setState(OperationState.FAILED);

			//As a fallback, try to gracefully stop the operation since it can't continue
			if (isFailureTerminal())
				cleanUp();
		}

		//The current state will reflect the appropriate result of the Operation
		//so let's notify the completion trigger.
		try
		{
			// Reached for every outcome: completed, cancelled, suspended or failed.
			triggerCompletion(false);
		}
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}

		//Restore the thread to its previous name
		thread.setName(oldName);
	}

	/**
	 * This method will simply signal the latch if it hasn't been signaled. Once
	 * it has been signaled, any subsequent calls to this method will throw a
	 * OperationException
	 * @throws OperationException
	 */
	protected void triggerCompletion(boolean forced) throws OperationException
	{
		// Only the first caller after a start counts down the latch and dispatches workDone.
		// Clearing the flag also marks the operation as not running.
		if (_started.getAndSet(false))
		{
			if (_latch.getCount() == 0)
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			_latch.countDown();

			//This Operation instance has just completed a piece of work, let's be kind and 
			//let people know what we've done here!
			_workDoneSignal.dispatch(this);
		}

		//Notify the Operation owner/manager that we have finished the operation,
		//unless we failed without the failure being terminal (and this is not forced)
		if (forced || getState() != OperationState.FAILED || isFailureTerminal())
		{
			//Notify the owner and manager that this operation has been removed
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			
			//This operation has been removed, so we should signal that as well
			_removedSignal.dispatch(this);
		}
	}

	/**
	 * Subclasses must override to implement the work specific to that subclass.
	 */
	protected void doWork() throws Throwable
	{
	}

	/*************************************************************************
	 * Child Operation convenience methods
	 *************************************************************************/

	/**
	 * This method will check to see if the Operation thread was interrupted, and
	 * if so, determines the reason and will act accordingly.
	 * 
	 * @param throwIfPaused Whether to throw a {@link PausedException} instead of
	 *            waiting if the Operation is paused, set to true if you will
	 *            call waitForResume yourself
	 * @throws InterruptedException If we need to stop working on the operation
	 *             immediately (resumed, suspension, failure)
	 */
	protected synchronized void checkForInterruption(boolean throwIfPaused) throws InterruptedException
	{
		//If we are interrupted, let's trap when we pause and when we cancel
		if (wasInterrupted())
		{
			if (!isPaused())
			{
				//Cancellation - an Operation that is cancelled should be cleaned up
				if (isCancelled())
				{
					// A cancelled operation cleans up before throwing. run() then records
					// CANCELLED.
					cleanUp();
					throw new CancellationException();
				}
				//Suspension - don't clean anything up, just leave it dangling in a state of nothingness
				//so that anything else can continue to leverage what we've done here. 
				throw new SuspensionException();

			}

			//From here on out we'll assume we are paused
			try
			{
				//If we are a paused operation, then either throw an Exception or pause (block on wait)
				if (throwIfPaused)
					throw new PausedException();
				else
					waitForResume();
			}
			catch (InterruptedException ie)
			{
				//If we were notified of the wait, it is possible we were done with the Operation, so 
				//lets double check
				if (isCancelled())
				{
					//Cancellation - an Operation that is cancelled should be cleaned up
					cleanUp();
					throw new CancellationException();
				}

				//Suspension - don't clean anything up, just leave it dangling in a state of nothingness
				//so that anything else can continue to leverage what we've done here. 
				if (isSuspended())
					throw new SuspensionException();
				// Any other interruption propagates. run() treats it as a failure.
				throw ie;
			}
		}
	}

	/**
	 * This method will check to see if the Operation thread was interrupted, and
	 * if so, determines the reason and will act accordingly. Defaults to
	 * blocking while paused
	 * 
	 * @throws InterruptedException If we need to stop working on the operation
	 *             immediately (resumed, suspension, failure)
	 */
	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}

	/**
	 * This method provides an opportunity for child classes to check for
	 * reasons that we need to stop doing the work here
	 * 
	 * @return true if the Operation is paused, cancelled or suspended, false
	 *         otherwise
	 */
	protected boolean wasInterrupted()
	{
		synchronized (_stateLock)
		{
			//Resumed - an Operation that is paused just needs to block until resume() is called
			//and it will be allowed to continue to the next pause check
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
		}
	}

	/**
	 * This method will cause this thread to wait until the Operation is
	 * cancelled, suspended or resumed by it's owner/manager, and upon awakening
	 * will verify if it was for the purpose of resuming the Operation, or to
	 * cancel or terminate it.
	 * 
	 * @throws InterruptedException if the Operation was suspended or cancelled.
	 */
	protected void waitForResume() throws InterruptedException
	{
		// The loop handles spurious wakeups. The caller must hold the monitor of this, or wait()
		// throws IllegalMonitorStateException.
		while (getState() == OperationState.PAUSED)
		{
			wait();
			synchronized (_stateLock)
			{
				// resume() sets ACTIVE before notifyAll, which ends the loop. Cancel and suspend
				// end it by throwing.
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
					throw new InterruptedException("Operation was halted via cancel or suspend");
			}
		}
	}

	/**
	 * This method will manage the notification of any listeners wishing to be
	 * updated of progress, if this Operation reports it
	 * 
	 * @param progress the updated progress
	 */
	protected void updateProgress(T progress)
	{
		//Lock on our progress lock to ensure that we aren't still working on the progress
		synchronized (_progressLock)
		{
			// Dispatch happens under the progress lock, so listeners never observe a newer value
			// being written mid-notification.
			setProgress(progress);
			//Notify our progress signal so others can know if they care
			if (_progressSignal != null)
				_progressSignal.dispatch(this);
		}
	}

	/**
	 * This method will update the current progress
	 * @param progress new progress object
	 */
	protected void setProgress(T progress)
	{
		synchronized (_progressLock)
		{
			_progress = progress;
		}
	}

	/**
	 * Subclasses must override to implement cleaning up the resources for
	 * whatever they are doing on the current Operation (i.e, If you are
	 * downloading, you need to stop the download and delete temps, if you are
	 * unzipping, close the input/output streams, etc etc).
	 */
	protected void cleanUp()
	{
	}

	/*************************************************************************
	 * Inherited Operation Methods
	 *************************************************************************/

	/**
	 * This atomically checks the current state and sets the state to the new
	 * value if it is the expected state, and returns whether the state was
	 * changed or not
	 * 
	 * @param expectedState the state the caller expects the Operation to be in.
	 * @param newState the new state to set on the Operation
	 * @return true if the state of the Operation was successfully changed to the
	 *         new state, false if the state was not the expected state
	 */
	public boolean compareAndSetState(OperationState expectedState, OperationState newState)
	{
		// setState re-enters _stateLock, so the check and the set are atomic together.
		synchronized (_stateLock)
		{
			boolean successful = false;
			if (_state.equals(expectedState))
			{
				setState(newState);
				successful = true;
			}
			return successful;
		}
	}

	/**
	 * This method attempts to pause an operation.
	 * @return A boolean indicating whether the operation was
	 *         successfully paused or not
	 */
	public boolean pause()
	{
		// Pausing only changes the state. The worker notices at its next checkForInterruption. An
		// operation that is already paused reports true even when it is not pausable.
		synchronized (_stateLock)
		{
			//No point in continuing if this is ALREADY paused
			if (_state.equals(OperationState.PAUSED))
				return true;

			//Attempt to pause if this Operation can be paused and is active or initialized
			if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
				setState(OperationState.PAUSED);
			else
				return false;

		}

		return true;
	}

	/**
	 * This method attempts to resume an operation. If the operation is not
	 * running, it will be started again.
	 * 
	 * @return A boolean indicating whether the operation was successfully
	 *         resumed or not
	 */
	public boolean resume()
	{
		boolean successful = true;
		boolean isPaused = false;
		// Holds this, then _stateLock, the same order checkForInterruption uses. This avoids
		// deadlock, and notifyAll needs the monitor of this.
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				//If the Operation was paused, wake it from its wait
				if (_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					notifyAll();
					isPaused = true;
				}
			}
		}

		//If the operation is not running, attempt a start.
		if (!_started.get())
		{
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				// The previous latch may already be at zero. A fresh one is needed for the next
				// completion.
				_latch = new CountDownLatch(1);
				start(_executor);
				return successful;
			}
			catch (DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}
		// Reached when the operation is still running or the restart was refused. It reports
		// whether a paused operation was woken.
		return isPaused;
	}

	/**
	 * This method attempts to cancel an operation.
	 * 
	 * @return A boolean result indicating whether the Operation was successfully
	 *         cancelled or not.
	 */
	public boolean cancel()
	{
		boolean wasStarted = false;
		boolean wasFailed = false;
		boolean wasCancelled = false;
		boolean result = true;
		// A non-cancelable operation returns false and its state is left unchanged.
		if (_isCancelable)
		{
			synchronized (_stateLock)
			{
				// Read before the state changes: a running operation that sees the cancel ends
				// itself and clears the flag, and must not be cleaned up here as well.
				wasStarted = _started.get();
				wasFailed = _state == OperationState.FAILED;
				wasCancelled = _state == OperationState.CANCELLED;
				// Set whatever the previous state was, including COMPLETED.
				setState(OperationState.CANCELLED);
			}

			//If the operation is running (and hasn't failed) or was already cancelled, 
			//we need to just trigger a notifyAll to force it to finish, 
			//and not actually call into triggerCompletion here.
			if ((wasStarted && !wasFailed) || wasCancelled)
			{
				synchronized (this)
				{
					notifyAll();
				}
			}
			else
				//Otherwise, nothing is running to finish the operation, so the resources 
				//are cleaned up and the owner and manager are notified right now.
				try
				{
					// Nothing else will clean up here. Forced completion removes the operation
					// from its owner and manager even if it had failed.
					cleanUp();

					triggerCompletion(true);
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}

		}
		else
			result = false;

		//Finally return if we were successful.
		return result;
	}

	/**
	 * Suspends the operation without cleaning up its resources, wakes any
	 * waiting thread and, if it is not running, triggers the completion on the executor.
	 * 
	 * @return always true
	 */
	public boolean suspend()
	{
		// Unlike pause and cancel, this does not check any flag or the current state.
		boolean wasStarted;
		synchronized (_stateLock)
		{
			wasStarted = _started.get();
			setState(OperationState.SUSPENDED);
		}

		//if we are blocking on a wait, let's get out of it
		synchronized (this)
		{
			notifyAll();
		}

		//A running operation completes itself; otherwise use the background executor
		//to push the completion off the calling thread
		if (!wasStarted)
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					triggerCompletion(true);
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}

		});

		return true;
	}

	/*************************************************************************
	 * Getters/Setters
	 *************************************************************************/

	/**
	 * Sets the string id for this operation.
	 * 
	 * @param id
	 */
	public void setId(String id)
	{
		synchronized (_idLock)
		{
			this._id = id;
		}
	}

	/**
	 * Gets the string id for this operation.
	 * 
	 * @return the id set or null if nothing is set
	 */
	public String getId()
	{
		synchronized (_idLock)
		{
			return _id;
		}
	}

	/**
	 * Returns the {@link OperationOwner owner} of this operation
	 * 
	 * @return the operation owner of this operation.
	 */
	public OperationOwner getOwner()
	{
		return _owner;
	}

	/**
	 * Get the current state of the Operation
	 * 
	 * @return an {@link OperationState State} that indicates the current state of
	 *         the {@code Operation}
	 */
	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}

	/**
	 * This method updates the current state to a new value, and generally
	 * shouldn't be called by anything significant.
	 * 
	 * @param state the new {@link OperationState state} to set on the
	 *            {@code Operation}
	 * @return the last state prior to this change
	 */
	protected OperationState setState(OperationState state)
	{
		// Reads and writes of _state are all done under _stateLock. The signal is dispatched while
		// holding it.
		synchronized (_stateLock)
		{
			//Keep track of the last state we had
			OperationState lastState = _state;

			//Only update the state and dispatch the state change signal if it has changed
			if (!_state.equals(state))
			{
				// The signal is dispatched only on an actual change. Setting the same state twice
				// notifies nobody.
				_state = state;
				if (_stateChangeSignal != null)
					_stateChangeSignal.dispatch(this);
			}
			return lastState;
		}

	}

	/**
	 * Simple check for {@link OperationState#ACTIVE} state.
	 * 
	 * @return true if the task is currently {@code ACTIVE}, false otherwise.
	 */
	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}

	/**
	 * Simple check for {@link OperationState#CANCELLED} state.
	 * 
	 * @return true if the task is currently {@code CANCELLED}, false otherwise.
	 */
	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;

	}

	/**
	 * Simple check for {@link OperationState#PAUSED} state.
	 * 
	 * @return true if the task is currently {@code PAUSED}, false otherwise.
	 */
	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}

	/**
	 * Simple check for {@link OperationState#SUSPENDED} state.
	 * 
	 * @return true if the task is currently {@code SUSPENDED}, false otherwise.
	 */
	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}

	/**
	 * Simple check for the {@link OperationState#COMPLETED} state or any later one.
	 * 
	 * @return true if this operation is done processing, false otherwise.
	 */
	public boolean isDone()
	{
		// Depends on the enum declaration order: COMPLETED and every constant declared after it
		// count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	/**
	 * Returns true if the operation is cancelable, false otherwise
	 * 
	 * @return the _isCancelable
	 */
	public boolean isCancelable()
	{
		return _isCancelable;
	}

	/**
	 * Returns true if the operation is pausable, false otherwise
	 * 
	 * @return the _isPausable
	 */
	public boolean isPausable()
	{
		return _isPausable;
	}

	/**
	 * Returns true if the operation is determinate, false otherwise
	 * 
	 * @return the _isDeterminate
	 */
	public boolean isDeterminate()
	{
		return _isDeterminate;
	}

	/**
	 * Returns true if the operation's failure state is terminal, false otherwise
	 * 
	 * @return the _isFailureTerminal
	 */
	public boolean isFailureTerminal()
	{
		synchronized (_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}

	/**
	 * Returns the current progress of the {@code Operation}; its type is
	 * dependent on the sub-class.
	 * 
	 * @return the objects progress, may be NULL
	 */
	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}

	/**
	 * Returns the {@link Throwable} cause or reason for an Operation failure.
	 * 
	 * @return a Throwable object if the Operation has failed, otherwise null
	 */
	public Throwable getThrowable()
	{
		synchronized (_throwableLock)
		{
			return _throwable;
		}
	}

	/**
	 * Determine whether this Operation fits into the classification of an
	 * Operation that changes the state of content.
	 * 
	 * @return true if this Operation class can be classified as a content
	 *         changing Operation, false otherwise.
	 */
	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/**
	 * This method provides access to the work done signal that is dispatched
	 * when the {@code Operation} completes its work.
	 * @return the workDoneSignal
	 */
	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}

	/**
	 * This method provides access to the state change signal that is
	 * dispatched when the state of the {@code Operation} changes.
	 * @return the stateChangeSignal
	 */
	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}
	
	/**
	 * This method provides access to the removed signal that is dispatched
	 * when the {@code Operation} completes/is removed from the queue.
	 * @return the removedSignal
	 */
	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}

	/**
	 * This method provides access to the progress update signal that is
	 * dispatched when the {@code Operation} calls
	 * {@link Operation#updateProgress(Object)}.
	 * @return the progressSignal
	 */
	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}

	/*
	 * ****************************************** Prevent Concurrency methods
	 * *******************************************
	 */
	public void provideKey(ModificationKey key)
	{
		_key = key;
	}

	/**
	 * A checked exception, so every caller of start() has to handle a second start.
	 */
	public static class DoubleStartException extends Exception
	{
		private static final long	serialVersionUID	= 8758051277016709586L;

		public DoubleStartException(String message)
		{
			super(message);
		}
	}
}
