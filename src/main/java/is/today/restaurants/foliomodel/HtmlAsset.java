/*
 * Asset subtype for HTML content, adding nothing to the base URI and size.
 */
package is.today.restaurants.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
	public HtmlAsset(final Uri uri, final Dimension size) {
		super(uri, size);
	}
}
