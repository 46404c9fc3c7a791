package is.today.restaurants.signal;

/**
 * {@link SignalMessage} that stores both the old and the new value
 *
 * @param <T> The data type
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {
	/**
	 * Constructor
	 *
	 * @param oldValue The old value before the change
	 * @param newValue The new value after the change occurred
	 * @param sender   Reference to the instance that sent this SignalMessage (can be null)
	 */
	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		// The new value is stored as the base message's data, so getData and getNewValue return
		// the same object.
		super(newValue, sender);
		_oldValue = oldValue;
	}

	public T getNewValue() {
		return getData();
	}

	public T getOldValue() {
		return _oldValue;
	}

	private T _oldValue;
}
