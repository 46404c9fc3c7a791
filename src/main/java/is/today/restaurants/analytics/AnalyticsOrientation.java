/*
 * Enumerates device orientations with their analytics labels and reports whether an orientation is
 * upside-down.
 */
package is.today.restaurants.analytics;

public enum AnalyticsOrientation {
    PORTRAIT("Portrait"),
    PORTRAIT_FLIPPED("PortraitFlipped"),
    LANDSCAPE("Landscape"),
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    /**
     * OTHER carries no label, so its toString returns null.
     */
    OTHER(null);

    String _orientation;

    private AnalyticsOrientation(String orientStr)
    {
        _orientation = orientStr;
    }

    @Override
    public String toString()
    {
        return _orientation;
    }

    public boolean isFlipped()
    {
        return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
    }
}
