/*
 * Asset that adds a pageIndex, set by the constructor, to the base URI and size.
 */
package is.today.restaurants.foliomodel;

import android.net.Uri;

/**
 * Defines a PDF asset.
 */
public class PdfAsset extends Asset {
	public int pageIndex = 0;

	public PdfAsset(final Uri uri, final int pageIndex, final Dimension size) {
		super(uri, size);

		this.pageIndex = pageIndex;
	}
}
