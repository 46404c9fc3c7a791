/*
 * Lists the asset kinds with their text tokens; the HTML constant's token is "web", not "html".
 */
package is.today.restaurants.foliomodel.parser;

/**
 * An internal object containing an enumeration of possible asset types.
 */
enum AssetType {
    RASTER("raster"), PDF("pdf"), HTML("web");

    private String _name;

    AssetType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Matching ignores case, so "PDF" gives PDF and "Web" gives HTML; a null value throws
     * NullPointerException at equalsIgnoreCase instead of reaching the exception below.
     */
    static AssetType fromString(String value) {
        for (AssetType type : values()) {
            if (value.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown asset type");
    }
}
