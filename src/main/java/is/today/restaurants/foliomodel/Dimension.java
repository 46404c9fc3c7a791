package is.today.restaurants.foliomodel;

import java.io.Serializable;

/**
 * A width and a height in pixels. Value equality: bitmap pool keys and overlay sizes compare dimensions.
 */
public final class Dimension implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * True for 0x0, the size of something whose size is not known.
	 */
	public boolean isNull()
	{
		return width == 0 && height == 0;
	}

	/**
	 * True when both sides are positive, so a bitmap of this size can be made.
	 */
	public boolean isValid()
	{
		return width > 0 && height > 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Dimension))
		{
			return false;
		}
		Dimension other = (Dimension) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode()
	{
		return width * 37 + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
