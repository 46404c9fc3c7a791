package is.today.restaurants.foliomodel.parser;

import android.net.Uri;

import is.today.restaurants.foliomodel.Dimension;

/**
 * An internal object for storing the members needed by the various
 * renditions of a {@link ContentStackAsset}.
 */
class AssetRendition {
    public Uri source;
    public AssetType type;
    public Dimension size;
    /**
     * Both flags default to false, so a rendition claims neither unless explicitly set.
     */
    public boolean includesOverlays = false;
    public boolean paginated = false;
}
