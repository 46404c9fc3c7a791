package is.today.restaurants.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Generates instances of the {@link is.today.restaurants.signal.Signal} and {@link is.today.restaurants.signal.SignalFactory.SignalImpl} classes
 */
@Singleton public class SignalFactory {
	/**
	 * Generates instances of the {@link is.today.restaurants.signal.Signal} and {@link is.today.restaurants.signal.SignalFactory.SignalImpl} classes
	 */
	@Inject public SignalFactory() {
	}

	/**
	 * Creates and returns a new Signal, such as the ones {@link is.today.restaurants.signal.collection.SignalingArrayList} uses.
	 *
	 * @param <T> The type of data to be handled by the Signal.
	 * @return A new SignalImpl instance.
	 * @see is.today.restaurants.signal.collection.SignalingArrayList
	 */
	public <T> SignalImpl<T> createSignal() {
		// Each call returns a separate signal with its own listener set.
		return new SignalImpl<T>();
	}

	/**
	 * A Signal is an object that can broadcast data to observers.  The Handler
	 * objects will receive that data when they are added to the Signal.  Change the data
	 * in such a way that you want to broadcast to the observers, and use the
	 * {@link is.today.restaurants.signal.SignalFactory.SignalImpl#dispatch} to have all of the Handlers receive said data.
	 *
	 * @param <T> The type of data to notify the Handlers of.
	 */
	public static class SignalImpl<T> implements Signal<T> {
		/**
		 * Constructor to be used only from the SignalFactory
		 */
		private SignalImpl() {
		}

		@Override public void add(Signal.Handler<T> callback) {
			synchronized (this) {
				// Handlers are held weakly. A handler that nothing else references can be
				// collected and then silently stops receiving dispatches.
				_listeners.put(callback, false);
			}
		}

		@Override public void addOnce(Signal.Handler<T> callback) {
			synchronized (this) {
				_listeners.put(callback, true);
			}
		}

		@Override public void remove(Signal.Handler<T> callback) {
			synchronized (this) {
				_listeners.remove(callback);
			}
		}

		@Override public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}

		// Check to see if any callback registered is flagged as a onlyOnce and if so remove
		public void dispatch(T data) {
			// don't hold the lock during handler callbacks as this can dead lock
			List<Signal.Handler<T>> handlers = new ArrayList<Signal.Handler<T>>();

			synchronized (this) {
				// The handlers are copied under the lock. Once-only handlers are removed before
				// any callback runs, so they are gone even if a callback throws.
				for (Iterator<Map.Entry<Signal.Handler<T>, Boolean>> iter = _listeners.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<Signal.Handler<T>, Boolean> pair = iter.next();
					handlers.add(pair.getKey());

					if (pair.getValue()) {
						iter.remove();
					}
				}
			}

			// Handlers added or removed during these callbacks do not change this dispatch. The
			// call order follows WeakHashMap iteration, not the order of registration. An
			// exception stops the remaining handlers.
			for (Signal.Handler<T> handler : handlers)
				handler.onDispatch(data);
		}

		/**
		 * Listeners, held weakly and keyed by handler.  The value marks handlers
		 * that are removed after their next dispatch.  Adding a handler that is
		 * already present overwrites its flag.
		 */
		private WeakHashMap<Signal.Handler<T>, Boolean> _listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();
	}
}
