/*
 * Empty singleton with an injectable no-argument constructor and no state.
 */
package is.today.restaurants.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

	@Inject
	public JsonUtils() { }
}
