/*
 * Lists viewer build types, and toString returns each type's label, such as "Development".
 */
package is.today.restaurants.analytics;

public enum ViewerType
{
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");
    
    String _type;
    
    ViewerType(String aType)
    {
        _type = aType;
    }
    
    @Override
    public String toString()
    {
        return _type;
    }
}
