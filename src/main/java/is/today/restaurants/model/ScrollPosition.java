package is.today.restaurants.model;

import java.io.Serializable;

/**
 * A reading position in a list of chunks (the articles of a folio, or the tiles of an article): the scroll offset,
 * the first and last visible index and the index in focus. Stored as a BLOB with the folio and its articles.
 * Equality ignores the options, which only tell listeners how to apply the position.
 */
public class ScrollPosition implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How a listener applies a new position.
	 */
	public enum ScrollPositionOptions
	{
		NONE,
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	/**
	 * The start of the content. Its focus index is 0, as callers use it as a list index.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _scrollOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int scrollOffset, int firstIndex, int lastIndex, int focusIndex)
	{
		_scrollOffset = scrollOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getScrollOffset()
	{
		return _scrollOffset;
	}

	public int getFirstIndex()
	{
		return _firstIndex;
	}

	public int getLastIndex()
	{
		return _lastIndex;
	}

	public int getFocusIndex()
	{
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions()
	{
		return _options;
	}

	public void setOptions(ScrollPositionOptions options)
	{
		_options = options;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ScrollPosition))
		{
			return false;
		}
		ScrollPosition other = (ScrollPosition) o;
		return _scrollOffset == other._scrollOffset && _firstIndex == other._firstIndex
			&& _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
	}

	@Override
	public int hashCode()
	{
		int result = _scrollOffset;
		result = 37 * result + _firstIndex;
		result = 37 * result + _lastIndex;
		result = 37 * result + _focusIndex;
		return result;
	}

	@Override
	public String toString()
	{
		return String.format("ScrollPosition(offset %d, first %d, last %d, focus %d)", _scrollOffset, _firstIndex,
			_lastIndex, _focusIndex);
	}
}
