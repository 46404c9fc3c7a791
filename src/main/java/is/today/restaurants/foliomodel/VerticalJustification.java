/*
 * Maps each vertical justification to a lowercase text token. toString returns the token, and
 * fromString returns the constant whose token matches the given characters exactly, with case
 * counted.
 */
package is.today.restaurants.foliomodel;

public enum VerticalJustification
{
    TOP("top"),BOTTOM("bottom"),CENTER("center");
    
    private String _name;
    
    private VerticalJustification(String name)
    {
        _name = name;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    static public VerticalJustification fromString(CharSequence value)
    {
        if(value != null)
        {
            for(VerticalJustification vj : VerticalJustification.values())
            {
                if(vj.toString().contentEquals(value))
                {
                    return vj;
                }
            }
        }
        
        // A null value, or one matching no token such as "Top" or "middle", ends here.
        throw new IllegalArgumentException("Unknown justification value");
    }
}
