/*
 * Abstract base of content assets: a URI, asserted non-null only when assertions run, plus a size.
 */
package is.today.restaurants.foliomodel;

import android.net.Uri;

public abstract class Asset {
	public Uri uri;
	
	public Dimension size;
	
	public Asset(final Uri uri, final Dimension size) {
		// Check argument.
		assert uri != null;

		this.uri = uri;
		this.size = size;
	}
}
