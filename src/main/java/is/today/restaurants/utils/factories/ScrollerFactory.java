/*
 * Hands out a new OverScroller for each Context it is given, from one injectable singleton.
 */
package is.today.restaurants.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
	@Inject
	public ScrollerFactory()
	{

	}

	public OverScroller createOverScroller(Context context)
	{
		return new OverScroller(context);
	}

}
