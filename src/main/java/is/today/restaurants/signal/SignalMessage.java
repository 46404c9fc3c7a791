package is.today.restaurants.signal;

/**
 * A SignalMessage can contain data and some additional metadata that can be sent in a single object
 * over a {@link is.today.restaurants.signal.Signal}.
 *
 * @param <T> the kind of data this SignalMessage holds
 */
public class SignalMessage<T> {
	/**
	 * Constructor
	 *
	 * @param data   The data stored in the SignalMessage
	 * @param sender Reference to the instance that sent this SignalMessage (can be null)
	 */
	public SignalMessage(T data, Object sender) {
		// Both references are kept as given, and either may be null.
		_data = data;
		_sender = sender;
	}

	public T getData() {
		return _data;
	}

	public Object getSender() {
		return _sender;
	}

	private T _data;
	private Object _sender;
}
