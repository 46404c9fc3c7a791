/*
 * Boots the app under Robolectric and checks that its application graph exists, then releases the
 * static state the boot leaves behind.
 */
package is.today.restaurants;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	@Test
	public void boots()
	{
		assertNotNull(MainApplication.getApplication().getApplicationGraph());
	}
}
