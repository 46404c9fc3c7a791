package is.today.restaurants.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * I am a {@link TaskScheduler} whose queued tasks start by priority rather than in call order. The
 * most urgent priority, the one that compares lowest, starts first; equal priorities start in the
 * order they were scheduled; a null priority is allowed and starts after every other. Scheduling a
 * queued task again changes its priority; a task that is already running is left alone.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler
{
	// region Types

	/**
	 * Whether a more urgent task may push a running one back into the queue.
	 */
	public static enum PreemptionOptions
	{
		/** Running tasks finish before any queued task starts. */
		NOT_ALLOWED,
		/**
		 * When every slot is taken, a task more urgent than the least urgent running task
		 * cancels that task, which goes back into the queue with its priority and later runs
		 * again from the start.
		 */
		ALLOWED
	}

	/**
	 * A task with its priority, as it sits in the queue and runs.
	 */
	private final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask>
	{
		final Runnable _task;
		final P _priority;
		final long _sequence;

		PrioritizedTask(Runnable task, P priority)
		{
			_task = task;
			_priority = priority;
			_sequence = _nextSequence++;
		}

		@Override
		public void run()
		{
			try
			{
				_task.run();
			}
			finally
			{
				forget(this);
			}
		}

		@Override
		public int compareTo(PrioritizedTask other)
		{
			int result = comparePriorities(_priority, other._priority);
			return result != 0 ? result : Long.compare(_sequence, other._sequence);
		}
	}

	// endregion

	// region Fields

	private final PriorityBlockingQueue<Runnable> _queue;
	private final PreemptionOptions _preemptionOptions;

	/**
	 * The wrapper of each task that is queued or running, by task.
	 */
	private final Map<Runnable, PrioritizedTask> _wrappers = new HashMap<Runnable, PrioritizedTask>();

	private long _nextSequence = 0;

	// endregion

	// region Constructors

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
	{
		this(executor, new PriorityBlockingQueue<Runnable>(), maxSimultaneousTasks, preemptionOptions);
	}

	private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
			PreemptionOptions preemptionOptions)
	{
		super(executor, queue, maxSimultaneousTasks);
		_queue = queue;
		_preemptionOptions = preemptionOptions;
	}

	// endregion

	// region Scheduling

	/**
	 * Runs {@code task} now if a slot is free, else queues it at {@code priority}. A task already
	 * queued moves to the new priority; a task already running is left alone.
	 */
	public synchronized void schedule(Runnable task, P priority)
	{
		PrioritizedTask existing = _wrappers.get(task);
		if (existing != null)
		{
			if (getRunningTasks().contains(existing))
			{
				return;
			}
			_queue.remove(existing);
		}
		PrioritizedTask wrapper = new PrioritizedTask(task, priority);
		_wrappers.put(task, wrapper);

		if (_preemptionOptions == PreemptionOptions.ALLOWED && !hasCapacityToRun() && !isPaused())
		{
			preemptFor(wrapper);
		}
		else
		{
			super.schedule(wrapper);
		}
	}

	/**
	 * Cancels {@code task}: interrupts it if it is running, takes it out of the queue if it waits.
	 */
	@Override
	public synchronized void cancel(Runnable task)
	{
		PrioritizedTask wrapper = _wrappers.remove(task);
		if (wrapper != null && !_queue.remove(wrapper))
		{
			super.cancel(wrapper);
		}
	}

	@Override
	public synchronized void cancelAll()
	{
		_wrappers.clear();
		super.cancelAll();
	}

	// endregion

	// region Helpers

	/**
	 * Queues {@code wrapper} and, if it is more urgent than the least urgent running task, cancels
	 * that task and queues it again. Its freed slot then starts the most urgent queued task.
	 */
	private void preemptFor(PrioritizedTask wrapper)
	{
		PrioritizedTask leastUrgent = null;
		for (Runnable running : getRunningTasks())
		{
			// Everything that runs went through schedule(Runnable, P), so it is wrapped.
			@SuppressWarnings("unchecked")
			PrioritizedTask candidate = (PrioritizedTask) running;
			if (leastUrgent == null || candidate.compareTo(leastUrgent) > 0)
			{
				leastUrgent = candidate;
			}
		}
		_queue.add(wrapper);
		if (leastUrgent != null && wrapper.compareTo(leastUrgent) < 0)
		{
			PrioritizedTask requeued = new PrioritizedTask(leastUrgent._task, leastUrgent._priority);
			_wrappers.put(leastUrgent._task, requeued);
			_queue.add(requeued);
			super.cancel(leastUrgent);
		}
	}

	private synchronized void forget(PrioritizedTask wrapper)
	{
		if (_wrappers.get(wrapper._task) == wrapper)
		{
			_wrappers.remove(wrapper._task);
		}
	}

	/**
	 * Null compares after every priority, without calling compareTo(null), which some priorities
	 * refuse.
	 */
	private int comparePriorities(P a, P b)
	{
		if (a == null || b == null)
		{
			return (a == null ? 1 : 0) - (b == null ? 1 : 0);
		}
		return a.compareTo(b);
	}

	// endregion
}
