package is.today.restaurants.content.overlays.binding;

import static org.junit.Assert.assertTrue;

import is.today.restaurants.foliomodel.OnEventOverlayBinding;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Mend (notes §3): cancelling the running actions of an overlay frees their slot, and the action waiting for it
 * starts while the cancel is still going through the running ones.
 */
public class OverlayActionTaskSchedulerTest
{
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	@After
	public void tearDown()
	{
		_executor.shutdownNow();
	}

	@Test
	public void cancellingAnOverlaysActionsStartsTheOneWaiting() throws Exception
	{
		final OverlayActionTaskScheduler scheduler = new OverlayActionTaskScheduler(_executor, 1);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch waitingRan = new CountDownLatch(1);
		scheduler.schedule(new Runnable()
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
		}, "welcome/dishes", OnEventOverlayBinding.Type.ENTERVIEW);
		scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				waitingRan.countDown();
			}
		}, "welcome/book", OnEventOverlayBinding.Type.CLICK);
		assertTrue(started.await(5, TimeUnit.SECONDS));

		scheduler.cancelTasksById("welcome/dishes");
		assertTrue("the waiting action runs", waitingRan.await(5, TimeUnit.SECONDS));
	}
}
