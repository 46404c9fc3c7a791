/*
 * Checks that AndroidServiceExecutor runs a task given before its background service is bound once
 * the binding arrives, and also runs a task given afterwards. Robolectric is set to hand the bind
 * request the service's own binder. Idling the main looper between the two execute calls delivers
 * the connection.
 */
package is.today.restaurants.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import is.today.restaurants.TestSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tasks run in the bound background service.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceExecutorTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void aTaskGivenBeforeTheServiceIsBoundRunsOnceItIs() throws Exception
	{
		// The host hands the connection the binder of the service the manifest declares.
		AndroidServiceExecutor.AndroidService service = Robolectric.buildService(AndroidServiceExecutor.AndroidService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), AndroidServiceExecutor.AndroidService.class), service.onBind(new Intent()));
		// The count is 2 because the same task is executed twice, so the await succeeds only when
		// both the queued run and the later run happen.
		final CountDownLatch ran = new CountDownLatch(2);
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				ran.countDown();
			}
		};
		AndroidServiceExecutor executor = new AndroidServiceExecutor(RuntimeEnvironment.getApplication());

		executor.execute(task);
		// Delivers the service connection, so the second execute comes after the binding.
		shadowOf(Looper.getMainLooper()).idle();
		executor.execute(task);

		// Ten seconds bounds the wait for both runs.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
