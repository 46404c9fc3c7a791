package is.today.restaurants.foliomodel.parser;

/**
 * An internal object for storing the members needed in a FolioAsset object.
 */
class ContentStackAsset {
    /**
     * Each of the three renditions is null until assigned.
     */
    public AssetRendition content;
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
