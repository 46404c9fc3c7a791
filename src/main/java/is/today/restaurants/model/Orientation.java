/*
 * Two screen orientations, each returning its stored label from toString instead of the constant
 * name.
 */
package is.today.restaurants.model;

public enum Orientation {

    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");
    
    String _orientation;
    
    private Orientation(String orientation) {
        _orientation = orientation;
    }
    
    @Override
    public String toString() {
        return _orientation;
    }
}
