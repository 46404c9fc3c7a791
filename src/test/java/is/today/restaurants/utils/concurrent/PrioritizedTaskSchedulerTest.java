/*
 * Checks the order in which PrioritizedTaskScheduler starts tasks when it has one slot. The
 * executor only queues what it is given in _pending, and runAll drains it, so every schedule call
 * happens before anything runs. _ran records the start order. A lower number is more urgent, equal
 * numbers keep their scheduling order and null comes last.
 */
package is.today.restaurants.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The order rendering and preview tasks start in, with one slot so that every later task queues.
 */
public class PrioritizedTaskSchedulerTest
{
	/**
	 * Holds what it is given until the test runs it.
	 */
	private final LinkedList<Runnable> _pending = new LinkedList<Runnable>();
	/**
	 * Nothing runs inside execute, so the test decides when handed-over work runs.
	 */
	private final Executor _executor = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			_pending.add(command);
		}
	};
	private final List<String> _ran = new ArrayList<String>();

	@Test
	public void startsTheMostUrgentFirstEqualsInOrderAndNullLast()
	{
		// With one slot, the first task is handed over at once whatever its priority, and every
		// later one queues.
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
		scheduler.schedule(task("first"), 5);
		scheduler.schedule(task("null"), null);
		scheduler.schedule(task("3a"), 3);
		scheduler.schedule(task("1"), 1);
		scheduler.schedule(task("3b"), 3);
		runAll();
		// "first" holds the slot despite priority 5; the rest follow by priority: 1, then 3a and
		// 3b in scheduling order, then null.
		assertEquals(Arrays.asList("first", "1", "3a", "3b", "null"), _ran);
	}

	@Test
	public void reschedulingMovesAQueuedTaskAndLeavesARunningOneAlone()
	{
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
		Runnable running = task("running");
		Runnable late = task("late");
		scheduler.schedule(running, 1);
		scheduler.schedule(task("middle"), 5);
		scheduler.schedule(late, 9);
		// Rescheduling the queued task from 9 to 2 moves it ahead of "middle" at 5.
		scheduler.schedule(late, 2);
		// The task already handed to the executor keeps its place and runs only once.
		scheduler.schedule(running, 0);
		runAll();
		assertEquals(Arrays.asList("running", "late", "middle"), _ran);
	}

	@Test
	public void cancelDropsAQueuedTaskAndCancelAllDropsEverything()
	{
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
		Runnable dropped = task("dropped");
		scheduler.schedule(task("running"), 1);
		scheduler.schedule(dropped, 2);
		scheduler.schedule(task("kept"), 3);
		// The cancelled queued task never starts; the slot passes to "kept".
		scheduler.cancel(dropped);
		runAll();
		assertEquals(Arrays.asList("running", "kept"), _ran);

		_ran.clear();
		scheduler.schedule(task("running again"), 1);
		scheduler.schedule(task("queued"), 2);
		// After cancelAll, even the task already handed to the executor does not run.
		scheduler.cancelAll();
		runAll();
		assertTrue(_ran.isEmpty());
	}

	@Test
	public void withPreemptionAMoreUrgentTaskPushesTheRunningOneBack()
	{
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1,
				PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		scheduler.schedule(task("background"), 5);
		scheduler.schedule(task("later"), 7);
		scheduler.schedule(task("urgent"), 1);
		runAll();
		// "background" took the slot but had not run; "urgent" at 1 preempts it, so "background"
		// runs after it and "later" at 7 runs last.
		assertEquals(Arrays.asList("urgent", "background", "later"), _ran);
	}

	private Runnable task(final String name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Records the start order that each test checks.
				_ran.add(name);
			}
		};
	}

	/**
	 * Runs what the scheduler handed the executor, including what each completion starts.
	 */
	private void runAll()
	{
		// Each completion may hand the executor the next task, so the loop keeps going until
		// nothing is pending.
		while (!_pending.isEmpty())
		{
			_pending.removeFirst().run();
		}
	}
}
