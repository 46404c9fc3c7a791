package is.today.restaurants.utils;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index: start, start + 1, start - 1, start + 2, start - 2, and so
 * on. Indexes outside the list are skipped, so once one side is used up the walk goes on along the
 * other. With wrap, indexes run round the ends of the list instead, and each item is visited once.
 */
public class DpsIterator<T> implements java.util.Iterator<T>
{
	public static enum TraversalType
	{
		/** The higher neighbour of each pair comes first: start, +1, -1, +2, -2, ... */
		OUTWARD_HIGH_INDEX_FIRST
	}

	private final List<T> _list;
	private final int _start;
	private final boolean _wrap;

	/**
	 * Number of steps taken so far; step n is at offset 0, +1, -1, +2, -2, ... for n = 0, 1, 2, ...
	 */
	private int _step = 0;

	/**
	 * Number of items handed out, which ends a wrapping walk.
	 */
	private int _visited = 0;

	/**
	 * Index of the next item, or -1 when the walk is over.
	 */
	private int _nextIndex;

	public DpsIterator(List<T> list, int start, TraversalType traversalType, boolean wrap)
	{
		_list = list;
		_start = start;
		_wrap = wrap;
		_nextIndex = findNextIndex();
	}

	@Override
	public boolean hasNext()
	{
		return _nextIndex >= 0;
	}

	@Override
	public T next()
	{
		if (_nextIndex < 0)
		{
			throw new NoSuchElementException();
		}
		T item = _list.get(_nextIndex);
		_visited++;
		_nextIndex = findNextIndex();
		return item;
	}

	/**
	 * @return the index in the list of the item the next call to {@link #next()} returns, or -1 when
	 *         there is none.
	 */
	public int getIndexOfNextItem()
	{
		return _nextIndex;
	}

	private int findNextIndex()
	{
		int size = _list.size();
		if (_wrap)
		{
			if (_visited >= size)
			{
				return -1;
			}
			int index = (_start + offsetOfStep(_step++)) % size;
			return index < 0 ? index + size : index;
		}
		// Past this many steps both sides lie outside the list.
		int lastStep = 2 * (Math.max(_start, size - 1 - _start) + 1);
		while (_step <= lastStep)
		{
			int index = _start + offsetOfStep(_step++);
			if (index >= 0 && index < size)
			{
				return index;
			}
		}
		return -1;
	}

	private static int offsetOfStep(int step)
	{
		// 0, 1, 2, 3, 4 -> 0, +1, -1, +2, -2
		return (step % 2 == 1) ? (step + 1) / 2 : -(step / 2);
	}
}
