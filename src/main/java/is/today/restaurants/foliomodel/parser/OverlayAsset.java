package is.today.restaurants.foliomodel.parser;

import is.today.restaurants.foliomodel.Dimension;

/**
 * Corresponds to the <overlays></overlays> section of the article's folio.xml file.
 */
class OverlayAsset {
    public String id;
    public String source;
    public String tag;
    public Dimension size;
    public boolean isLandscape;

    /**
     * Defaults to RASTER, so an asset with no explicit type is treated as raster.
     */
    public AssetType type = AssetType.RASTER;
}
