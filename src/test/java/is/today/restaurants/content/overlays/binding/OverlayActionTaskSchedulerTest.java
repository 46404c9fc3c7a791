/*
 * Tests that cancelling scheduled overlay actions by id frees room for a waiting action and stops
 * an endlessly looping parallel group. The tasks run on real thread pools, so the tests wait on
 * latches and on executor termination with 5-second bounds instead of idling a looper.
 */
package is.today.restaurants.content.overlays.binding;

import static org.junit.Assert.assertTrue;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.foliomodel.BaseOverlayAction;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayActionGroup;
import is.today.restaurants.foliomodel.SleepOverlayAction;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mends (notes §3) in the scheduler of overlay actions and their tasks: cancelling the actions of an overlay frees
 * their slot for the action waiting, and an endless parallel group ends when cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayActionTaskSchedulerTest
{
	/**
	 * A cached pool lets the scheduler start as many threads as it asks for, and shutdownNow in
	 * tearDown interrupts any sleeper still running.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	@After
	public void tearDown()
	{
		_executor.shutdownNow();
		TestSupport.release();
	}

	/**
	 * A running action that waits until interrupted.
	 */
	private static Runnable waitingAction(final CountDownLatch started)
	{
		// The latch counts down before the sleep so the test knows the action is running, and only
		// an interrupt ends it before 10 s.
		return new Runnable()
		{
			@Override
			public void run()
			{
				started.countDown();
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					// cancelled
				}
			}
		};
	}

	@Test
	public void cancellingAnOverlaysActionsStartsTheOneWaiting() throws Exception
	{
		// With 2 slots, the two ENTERVIEW actions fill them and the CLICK action must wait.
		final OverlayActionTaskScheduler scheduler = new OverlayActionTaskScheduler(_executor, 2);
		final CountDownLatch started = new CountDownLatch(2);
		final CountDownLatch waitingRan = new CountDownLatch(1);
		scheduler.schedule(waitingAction(started), "welcome/dishes", OnEventOverlayBinding.Type.ENTERVIEW);
		scheduler.schedule(waitingAction(started), "welcome/logo", OnEventOverlayBinding.Type.ENTERVIEW);
		scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				waitingRan.countDown();
			}
		}, "welcome/book", OnEventOverlayBinding.Type.CLICK);
		// Waiting until both have started makes sure the slots are full before the cancel.
		assertTrue(started.await(5, TimeUnit.SECONDS));

		// The freed slot starts the waiting action while the running ones are still being gone through.
		scheduler.cancelTasksById("welcome/dishes");
		assertTrue("the waiting action runs", waitingRan.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void anEndlessParallelGroupEndsWhenCancelled() throws Exception
	{
		final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
		// A loop count of -1 keeps the group repeating, so only cancellation can end it.
		group.loopCount = -1;
		group.actions = new ArrayList<BaseOverlayAction>();
		for (int i = 0; i < 2; i++)
		{
			final SleepOverlayAction sleep = new SleepOverlayAction();
			// Two 20 ms sleeps run in parallel, so one round of the group takes about 20 ms.
			sleep.timeInMs = 20;
			group.actions.add(sleep);
		}
		final OverlayBindingActionService service = MainApplication.getApplication().getApplicationGraph().get(OverlayBindingActionService.class);
		final Runnable task = OverlayActionTasks.createTaskForAction(group, null, "dishes", OnEventOverlayBinding.Type.ENTERVIEW, service);

		final ExecutorService runner = Executors.newSingleThreadExecutor();
		// A single thread with one slot, so the group is the only task running.
		final OverlayActionTaskScheduler scheduler = new OverlayActionTaskScheduler(runner, 1);
		scheduler.schedule(task, "welcome/dishes", OnEventOverlayBinding.Type.ENTERVIEW);
		// 100 ms lets the group go round about five times before it is cancelled.
		Thread.sleep(100);
		scheduler.cancelTasksById("welcome/dishes");
		// shutdown does not interrupt, so termination within 5 s shows the running group itself
		// returned after cancelTasksById.
		runner.shutdown();
		assertTrue("the group has ended", runner.awaitTermination(5, TimeUnit.SECONDS));
	}
}
