/*
 * Runs overlay action runnables on an executor with at most a fixed number in flight, and keeps
 * the rest in a FIFO queue. schedule wraps each runnable in a Guava ListenableFutureTask whose
 * listener, run directly on whichever thread finishes or cancels the task, calls onTaskComplete;
 * that frees the slot and schedules the next queued entry. Running runnables are tracked in
 * _runningTasks and mapped to their wrappers, and every method that touches these collections
 * holds the scheduler's lock. Each task carries an id and an event type, so callers can cancel
 * matching tasks in bulk, whether queued or running.
 */
package is.today.restaurants.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Helper class to manage sequence of tasks.
 *
 * Each task execution can be cancelled.
 *
 * It allows for a configurable number of tasks to be run in the background.
 * 
 */
class OverlayActionTaskScheduler {

    /**
     * Queued entry that keeps the id and event, so cancellation can match tasks that have not
     * started yet.
     */
    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Running entry; cancelling its future with interrupt set lets a blocked or sleeping runnable
     * stop, and it also fires the completion listener.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {

            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            task.cancel(true);
        }
    }

    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    /**
     * Keys are the caller's runnables, so scheduling the same runnable instance again while it
     * runs leaves a single entry in this set and in the map.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    private boolean _isPaused = false;
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    /**
     * @param maxSimultaneousTasks must be at least 1
     */
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if(maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
	}


    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
        // At capacity the call queues instead of running. For example, with a limit of 2 and three
        // calls, the first two start and the third waits until one finishes; onTaskComplete then
        // polls it and comes back here with a free slot.
        if (!hasCapacityToRun() || _isPaused) {
            if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
            return;
        }
        Wrapper wrapper = wrap(runnable, id, event);
        // The runnable itself, not the wrapper, is the key that the listener and the cancel
        // methods use.
        _runnableToWrapper.put(runnable, wrapper);
        _runningTasks.add(runnable);
        _executor.execute(wrapper.task);
    }

    public synchronized void cancelTasksById(String id) {
        // Queued matches are simply dropped; they never started, so no listener fires for them.
        for (Iterator<QueuedRunnable> iter = _queue.iterator(); iter.hasNext(); ) {
            QueuedRunnable runnable = iter.next();
            if(runnable.id.equals(id)) {
                iter.remove();
            }
        }
        List<Wrapper> cancelled = new ArrayList<Wrapper>();
        for (Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext(); ) {
            Runnable runnable = iter.next();
            Wrapper info = _runnableToWrapper.get(runnable);
            // Entries are removed from both collections before the cancel, so the listener's own
            // removal finds nothing and only triggers runNextTask.
            if (info != null && info.id.equals(id)) {
                _runnableToWrapper.remove(runnable);
                iter.remove();
                cancelled.add(info);
            }
        }
        // Cancelled after the loop: the completion listener can start a queued task, which adds
        // to _runningTasks.
        for (Wrapper info : cancelled) {
            info.cancel();
        }
    }

    /**
     * Cancels all tasks, both the ones running and the ones in the queue matching the given id and
     * event type
     *
     * @param id The task's identifier
     * @param event The task's event type
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        // Same two passes as cancelTasksById, except an entry must match both the id and the event
        // type, and the event is compared by identity.
        for (Iterator<QueuedRunnable> iter = _queue.iterator(); iter.hasNext(); ) {
            QueuedRunnable runnable = iter.next();
            if(runnable.id.equals(id) && runnable.event == event) {
                iter.remove();
            }
        }
        List<Wrapper> cancelled = new ArrayList<Wrapper>();
        for (Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext(); ) {
            Runnable runnable = iter.next();
            Wrapper info = _runnableToWrapper.get(runnable);
            if (info != null && info.id.equals(id) && info.event == event) {
                _runnableToWrapper.remove(runnable);
                iter.remove();
                cancelled.add(info);
            }
        }
        for (Wrapper info : cancelled) {
            info.cancel();
        }
    }

    public synchronized void cancelAll() {
        // The queue is emptied first, so the completion listeners fired by the cancels below find
        // nothing to start.
        _queue.clear();
        for (Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext(); ) {
            Runnable runnable = iter.next();
            Wrapper info = _runnableToWrapper.get(runnable);
            // Removed through the iterator before cancelling, because the cancel runs
            // onTaskComplete synchronously; its remove then finds nothing, and the iteration stays
            // intact.
            iter.remove();
            if (info != null) {
                info.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Reached from the listener after normal completion, failure or cancellation, so each started
     * task frees its slot here.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) {
        // FutureTask catches anything the runnable throws, so a failing action still completes the
        // future and reaches the listener.
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
        listenableTask.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(listenableTask, id, event);
    }

    private synchronized void runNextTask() {
        // Only one queued entry starts per completed task; if capacity is gone again, schedule
        // puts it back at the tail of the queue.
        if (!_isPaused) {
            QueuedRunnable runnable = _queue.poll();
            if (runnable != null) {
                schedule(runnable.runnable, runnable.id, runnable.event);
            }
        }
    }

}
