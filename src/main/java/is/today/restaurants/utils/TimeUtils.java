/*
 * Injectable singleton that returns wall-clock time from System.currentTimeMillis.
 */
package is.today.restaurants.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils
{
	@Inject
	public TimeUtils()
	{
	}
	
	public long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
