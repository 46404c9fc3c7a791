package is.today.restaurants.signal;

/**
 * A Signal is an object that can broadcast data to observers.  The Handler
 * objects will receive that data when they are added to the Signal.  Change the data
 * in such a way that you want to broadcast to the observers, and use the
 * {@link SignalFactory.SignalImpl#dispatch} to have all of the Handlers receive said data.
 *
 * @param <T> The type of data to notify the Handlers of.
 */
public interface Signal<T> {
	/**
	 * Interface to be implemented in order to be called by the {@link Signal} when
	 * its dispatch method is called
	 *
	 * @param <T> The type of data to receive from the {@link Signal}
	 */
	public interface Handler<T> {
		/**
		 * This method will be called by the {@link Signal} when its {@link SignalFactory.SignalImpl#dispatch} method is called,
		 * as long as this Handler object has been added to the Signal
		 *
		 * @param data The data that was passed to the {@link Signal}'s {@link SignalFactory.SignalImpl#dispatch} method.
		 */
		public void onDispatch(T data);
	}

	/**
	 * Add a {@link Handler} that will get called every time the signal is dispatched
	 *
	 * @param callback The {@link Handler} that will listen to this instance of Signal, and act upon its signal when the dispatch method is called.
	 */
	public void add(Handler<T> callback);

	/**
	 * Add a {@link Handler} that will get called only once the next
	 * time the signal is dispatched, and then remove itself from the list, so
	 * the next time the dispatch is called it will not be called
	 *
	 * @param callback The {@link Handler} that should remove itself from the
	 *                 Signal after its dispatch call
	 */
	public void addOnce(Handler<T> callback);

	/**
	 * Remove the {@link Handler} from the listeners for dispatched notifications
	 *
	 * @param callback The {@link Handler} to remove from the {@link Signal}'s dispatch listeners.
	 */
	public void remove(Handler<T> callback);

	/**
	 * Remove all of the {@link Handler} objects from this {@link Signal}.  After this method is called, no {@link Handler}
	 * objects will be notified when the {@link Signal}'s dispatch method is called
	 */
	public void removeAll();
}
