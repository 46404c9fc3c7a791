/*
 * Hyperlink overlay model with a target URI and description, and up and down state asset URIs. Its
 * confirmation and in-app flags both default to false.
 */
package is.today.restaurants.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	public Uri uri;
	public String uriDescription;

	public HyperlinkOverlay(final String id) {
		super(id);
	}
}
