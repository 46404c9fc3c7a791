/*
 * Lists where a clicked URL opens, and toString returns the label for each place.
 */
package is.today.restaurants.analytics;

public enum UrlDestination
{
    IN_APP_VIEWER("InAppViewer"), IN_DEVICE_BROWSER("InDeviceBrowser"), IN_WEB_VIEWER("InWebViewer");
    
    private String _destination;
    
    private UrlDestination(String aDestination)
    {
        _destination = aDestination;
    }
    
    @Override
    public String toString()
    {
        return _destination;
    }
}
