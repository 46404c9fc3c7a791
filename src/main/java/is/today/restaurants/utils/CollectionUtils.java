package is.today.restaurants.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Conversions between Android's collections and the java.util ones.
 */
public class CollectionUtils
{
	/**
	 * @return a new set of the array's values; changing it leaves the array alone.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> array)
	{
		Set<T> set = new HashSet<T>();
		for (int i = 0; i < array.size(); i++)
		{
			set.add(array.valueAt(i));
		}
		return set;
	}
}
