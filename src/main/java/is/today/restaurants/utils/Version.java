/*
 * Major.minor.revision version value. It can be parsed from a dotted string, printed in full or
 * compact form, ordered, hashed, and serialized with its own stream layout. Equality, hashing and
 * ordering all use the three numbers.
 */
package is.today.restaurants.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version>
{	
	private static final long serialVersionUID = 1L;
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");

	private int _major;	
	private int _minor;
	private int _revision;

	public Version()
	{
		this(0, 0, 0);
	}
	
	public Version(int major, int minor)
	{
		this(major, minor, 0);
	}
	
	public Version(int major, int minor, int revision)
	{
		_major = major;
		_minor = minor;
		_revision = revision;
	}
	
	public int getMajor()
	{
		return _major;
	}

	public int getMinor()
	{
		return _minor;
	}


	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;
		
		if (obj instanceof Version)
		{
			Version r = (Version)obj;
			if (r != this)
			{
				if ((_major != r._major) ||
					(_minor != r._minor) ||
					(_revision != r._revision))
				{
					result = false;
				}
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	@Override
	public int hashCode()
	{
		// Combines the parts with multiplier 37, so 1.2.3 hashes to (1*37+2)*37+3 = 1446.
		int result = _major;
		result = 37 * result + _minor;
		result = 37 * result + _revision;
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}
	
	public String toCompactString()
	{
		// Trailing zero parts are dropped: 2.0.0 gives "2", 2.1.0 gives "2.1" and 2.0.3 gives
		// "2.0.3".
		String result = String.valueOf(_major);
		
		if (_minor != 0 || _revision != 0)
		{
			result += "." + _minor;
			
			if (_revision != 0)
			{
				result += "." + _revision;
			}
		}
		
		return result;
	}

	
	public static Version fromString(String versionString)
	{
		Version result = new Version();

		// Parts beyond the third are ignored. Parts parsed before a non-numeric one are kept, so
		// "2.x" yields 2.0.0 and "abc" yields 0.0.0.
		String[] parts = _versionParsePattern.split(versionString);
		
		try
		{
			if (parts.length > 0)
			{
				result._major = Integer.parseInt(parts[0]);
				if (parts.length > 1)
				{
					result._minor = Integer.parseInt(parts[1]);
					if (parts.length > 2)
					{
						result._revision = Integer.parseInt(parts[2]);
					}
				}
			}			
		}
		catch (NumberFormatException e)
		{
		}

		return result;
	}
	
	@Override
	public int compareTo(Version other)
	{
		// Orders by major, then minor, then revision, returning the difference of the first
		// unequal part.
		return (_major != other._major
			? _major - other._major
			: _minor != other._minor
				? _minor - other._minor
				: _revision - other._revision);
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// Stream layout is a long marker of 1 followed by major, minor and revision; readObject
		// must read them in this same order.
		stream.writeLong(1L);
		stream.writeInt(_major);
		stream.writeInt(_minor);
		stream.writeInt(_revision);
	}	
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		@SuppressWarnings("unused")
		long format = stream.readLong();
		_major = stream.readInt();
		_minor = stream.readInt();
		_revision = stream.readInt();
	}		
}
