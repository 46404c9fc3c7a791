/*
 * Enumerates the overlay kinds, each paired with the exact token that names it; toString gives the
 * token and fromString maps a token back to its constant.
 */
package is.today.restaurants.foliomodel.parser;

/**
 * An enumeration of supported overlay types.
 */
public enum OverlayType {
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * The token is "360", not a word built from the constant's name.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String value) {
        _name = value;
    }

    public String toString() {
        return _name;
    }

    /**
     * equals is used, so case and spacing must match exactly, e.g. "scrollable frame" with one
     * space; null or an unknown token throws IllegalArgumentException.
     */
    public static OverlayType fromString(String value) {
        if (value != null) {
            for (OverlayType overlayType : OverlayType.values()) {
                if (value.equals(overlayType.toString())) {
                    return overlayType;
                }
            }
        }

        throw new IllegalArgumentException("Unknown overlay type");
    }
}
