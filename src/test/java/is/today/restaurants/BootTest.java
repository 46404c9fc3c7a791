package is.today.restaurants;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@Test
	public void boots()
	{
		assertNotNull(MainApplication.getApplication().getApplicationGraph());
	}
}
