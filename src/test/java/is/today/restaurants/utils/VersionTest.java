/*
 * Checks how Version.fromString parses, how compareTo orders versions and how toCompactString
 * shortens them.
 */
package is.today.restaurants.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version rules that the download format checks and the viewer upgrade rest on.
 */
public class VersionTest
{
	@Test
	public void parsesUpToThreePartsAndStopsAtTheFirstNonNumber()
	{
		// A fourth part is ignored.
		assertEquals(new Version(2, 1, 3), Version.fromString("2.1.3.9"));
		assertEquals(new Version(2, 1, 0), Version.fromString("2.1"));
		// Parsing stops at "x", so the later 3 is dropped and the missing parts become 0.
		assertEquals(new Version(1, 0, 0), Version.fromString("1.x.3"));
		assertEquals(new Version(0, 0, 0), Version.fromString(""));
	}

	@Test
	public void comparesMajorThenMinorThenRevision()
	{
		assertTrue(Version.fromString("31.3.0").compareTo(Version.fromString("32.0.0")) < 0);
		// Parts compare as numbers, so a minor of 10 beats 9.
		assertTrue(Version.fromString("2.10").compareTo(Version.fromString("2.9.9")) > 0);
		assertTrue(Version.fromString("2.0.1").compareTo(Version.fromString("2.0")) > 0);
		// The two-argument constructor gives revision 0.
		assertEquals(0, Version.fromString("2.0.0").compareTo(new Version(2, 0)));
	}

	@Test
	public void compactStringDropsTrailingZeros()
	{
		// Only trailing zero parts are dropped; an inner zero, as in 2.0.3, stays.
		assertEquals("2", new Version(2, 0, 0).toCompactString());
		assertEquals("2.1", new Version(2, 1, 0).toCompactString());
		assertEquals("2.0.3", new Version(2, 0, 3).toCompactString());
	}
}
