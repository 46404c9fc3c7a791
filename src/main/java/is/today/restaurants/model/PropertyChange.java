package is.today.restaurants.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as payload for signals to indicate that a property of an object has changed.
 */

public class PropertyChange<T> {
    
	private T _changedObject;
	private String _propertyName;
    /**
     * Typed Object so one change list can mix properties of different types, as in
     * OtherFolioPart.updateWith.
     */
    private Object _oldValue;
    private Object _newValue;
    
    /**
     * Wraps a single change in a new mutable list, for signals whose payload is a list of changes.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
    	List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
    	
    	PropertyChange<T> change = new PropertyChange<T>(changedObject, propertyName, oldValue, newValue);
    	changes.add(change);
    	
    	return changes;
    }
    
    /**
     * Creates a new change notification.
     * 
     * @param changedObject The object whose property changed.
     * @param propertyName The name of the property that changed.
     * @param oldValue The old value it had.
     * @param newValue The new value it has.
     */
    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
        super();
        // References are stored as given; old and new values are not copied.
        this._changedObject = changedObject;
        this._propertyName = propertyName;
        this._oldValue = oldValue;
        this._newValue = newValue;
    }
    
	public T getChangedObject() {
		return _changedObject;
	}
    
    public String getPropertyName() {
		return _propertyName;
	}
    
    public Object getOldValue() {
		return _oldValue;
	}
    
    public Object getNewValue() {
		return _newValue;
	}
}
