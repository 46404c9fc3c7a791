package is.today.restaurants.foliomodel;

import android.net.Uri;

/**
 * An action that opens a hyperlink.
 */
public final class OpenLinkAction extends OverlayAction {

    /**
     * Creates a new hyperlink action.
     * @param linkUri
     *          the uri of the hyperlink.
     * @param requiresConfirmation
     *          if <c>true</c>, the user is asked to confirm the 
     *          navigation request.
     * @param openInApp
     *          if <c>true</c>, the hyperlink is to be opened
     *          inside the application.
     */
    public OpenLinkAction(final Uri linkUri, 
    		final boolean requiresConfirmation, final boolean openInApp) {
        
    	// Field initializers below run before this body, so these arguments replace the declared
    	// defaults.
    	uri = linkUri;
        requestConfirmation = requiresConfirmation;
        this.openInApp = openInApp;
    }

    /**
     * The uri of the hyperlink.
     */
    public Uri uri = null;

    /**
     * Whether the user is asked to confirm the navigation request.
     */
    public boolean requestConfirmation = false;

    /**
     * Whether the hyperlink is opened inside the application.
     */
    public boolean openInApp = false;
}
