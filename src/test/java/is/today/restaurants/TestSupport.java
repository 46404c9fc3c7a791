package is.today.restaurants;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * What a Robolectric test resets after itself: Robolectric keeps static state between tests, and the app boots anew
 * for each test, so the ORMLite helper and the image loader of the last boot are released.
 */
public final class TestSupport
{
	private TestSupport()
	{
	}

	public static void release()
	{
		OpenHelperManager.releaseHelper();
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().destroy();
		}
	}
}
