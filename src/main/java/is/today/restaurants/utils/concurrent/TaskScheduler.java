package is.today.restaurants.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * I am a simple task scheduler that runs at most a fixed number of tasks simultaneously
 * on the given {@link Executor}. Tasks that cannot be started right away are queued and
 * started in order as running tasks complete.
 */
public class TaskScheduler
{
    /**
     * The Executor where I schedule tasks to run asynchronously
     */
    private final Executor _executor;

    /**
     * Maximum number of tasks to run at any time
     */
    private final int _maxSimultaneousTasks;

    /**
     * The tasks that are currently running.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

    /**
     * True if no new tasks should be started
     */
    private boolean _isPaused = false;

    /**
     * The queue of scheduled-but-not-yet-started tasks
     */
    private final BlockingQueue<Runnable> _queue;

    /**
     * Mapping of runnables to "handles" that wrap them. Used so that we can
     * cancel in-progress tasks.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    /**
     * Builds a TaskScheduler that runs tasks on {@code executor}, queues waiting tasks in
     * {@code queue} and runs at most {@code maxSimultaneousTasks} at once.
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks)
    {
        // A limit below one would leave every scheduled task queued forever.
        if (maxSimultaneousTasks < 1)
        {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Immediately runs {@code task} if there is capacity and we are not paused, else
     * the task will be queued by order of calling {@link #schedule(Runnable)}.
     */
    public synchronized void schedule(Runnable task)
    {
        // A task starts only while below the limit and not paused. Otherwise it waits in the queue
        // in call order.
        if (hasCapacityToRun() && !_isPaused)
        {
            ListenableFutureTask<Void> wrapper = wrap(task);
            // Both entries are recorded before execute. With a direct executor, the task and its
            // completion listener run inside execute and need these entries present.
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper);
        }
        else
        {
            // A bounded queue that is full makes add throw IllegalStateException.
            _queue.add(task);
        }
    }

    /**
     * Start running the queue again if we were paused.
     */
    public synchronized void resume()
    {
        if (_isPaused)
        {
            _isPaused = false;
            // This starts queued tasks up to the limit. Each completion then starts the next.
            while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty())
            {
                runNextTask();
            }
        }
    }

    /**
     * Prevents queued tasks from being started until {@link #resume()} is called.
     */
    public synchronized void pause()
    {
        _isPaused = true;
    }

    /**
     * @return True if we're currently paused
     */
    public synchronized boolean isPaused()
    {
        return _isPaused;
    }

    /**
     * Cancels the provided {@code task} if it is currently running, interrupting it.
     */
    public synchronized void cancel(Runnable task)
    {
        // Only running tasks are in the map, so a task still in the queue is not cancelled.
        ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
        if (wrapper != null)
        {
            // Cancelling fires the listener, which frees the slot and starts the next queued task.
            wrapper.cancel(true);
        }
    }

    /**
     * Cancels all the queued and running tasks and clears the set of running tasks.
     */
    public synchronized void cancelAll()
    {
        // The queue is cleared first, so the listeners fired by cancel below find nothing to
        // start.
        _queue.clear();
        Iterator<Runnable> taskIterator = _runningTasks.iterator();
        while (taskIterator.hasNext())
        {
            ListenableFuture<Void> wrapper = _taskToWrapper.get(taskIterator.next());
            // Remove through the iterator before cancelling. Cancel runs onTaskComplete on this
            // thread, and its set removal is then a no-op rather than a concurrent modification.
            taskIterator.remove();
            wrapper.cancel(true);
        }
    }

    /**
     * @return A copy of the set of currently running tasks.
     */
    synchronized Set<Runnable> getRunningTasks()
    {
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun()
    {
        // Example: with a limit of 2, two running tasks means no capacity.
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Invoked by the wrapper's listener once a task has completed or been cancelled.
     * @param task The task that has finished.
     */
    private synchronized void onTaskComplete(Runnable task)
    {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task)
    {
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        // The listener runs on whichever thread completes or cancels the wrapper. Synchronized
        // locks are reentrant, so calls that already hold the lock proceed.
        wrapper.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return wrapper;
    }

    private synchronized void runNextTask()
    {
        if (!_isPaused)
        {
            // poll returns null on an empty queue, and then nothing starts.
            Runnable nextTask = _queue.poll();
            if (nextTask != null)
            {
                // schedule checks capacity and pause again before starting the task.
                schedule(nextTask);
            }
        }
    }
}
