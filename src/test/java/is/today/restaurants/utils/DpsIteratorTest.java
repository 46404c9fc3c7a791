/*
 * Checks the order in which DpsIterator visits list indexes under OUTWARD_HIGH_INDEX_FIRST, with
 * and without wrap, and that an empty list has nothing to visit. walk records each visited index
 * and checks that next() returns the item getIndexOfNextItem named.
 */
package is.today.restaurants.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The outward walk the folio view hands out content windows in.
 */
public class DpsIteratorTest
{
	private static final List<String> ITEMS = Arrays.asList("a", "b", "c", "d", "e");

	@Test
	public void walksOutwardHighSideFirstAndGoesOnAlongTheLongerSide()
	{
		// From 2 the walk alternates start, +1, -1, +2, -2: 2, 3, 1, 4, 0.
		assertEquals(Arrays.asList(2, 3, 1, 4, 0), walk(ITEMS, 2, false));
		// From 1 the low side runs out after 0, so the walk continues upward through 3 and 4.
		assertEquals(Arrays.asList(1, 2, 0, 3, 4), walk(ITEMS, 1, false));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), walk(ITEMS, 0, false));
		assertEquals(Arrays.asList(4, 3, 2, 1, 0), walk(ITEMS, 4, false));
		// With wrap the high side steps from 4 past the end to 0, then alternates: 4, 0, 3, 1, 2.
		assertEquals(Arrays.asList(4, 0, 3, 1, 2), walk(ITEMS, 4, true));
	}

	@Test
	public void anEmptyListHasNothingToVisit()
	{
		DpsIterator<String> iterator = new DpsIterator<String>(Collections.<String>emptyList(), 0,
				DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
		assertFalse(iterator.hasNext());
	}

	/**
	 * @return the indexes visited, checking that each next() returns the item getIndexOfNextItem named.
	 */
	private static List<Integer> walk(List<String> items, int start, boolean wrap)
	{
		DpsIterator<String> iterator = new DpsIterator<String>(items, start, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, wrap);
		List<Integer> indexes = new ArrayList<Integer>();
		while (iterator.hasNext())
		{
			// The index is read before next() advances the iterator.
			int index = iterator.getIndexOfNextItem();
			assertEquals(items.get(index), iterator.next());
			indexes.add(index);
		}
		return indexes;
	}
}
