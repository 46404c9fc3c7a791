package is.today.restaurants.signal.collection;

import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A Signal-aware HashMap, nudging the standard HashMap collection to become a SignalingMap.
 *
 * @param <K> The key type
 * @param <V> The value type
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
	private static final long serialVersionUID = 6199928296346095212L;

	/**
	 * The SignalFactory is used to generate the SignalImpls (or Signals) to notify on map changes.
	 */
	@Inject /*package*/ static SignalFactory _signalFactory;


	/**
	 * Constructor for a HashMap that signals changes to the
	 * contents of the HashMap.
	 */
	public SignalingHashMap() {
		super();
	}

	@Override public void clear() {
		// The values are copied before clearing so that handlers receive what was removed.
		final List<V> objects = new ArrayList<V>(values());

		super.clear();

		if (!objects.isEmpty()) {
			_removeSignal.dispatch(objects);
		}
	}

	@Override public V put(K key, V value) {
		final V oldValue = super.put(key, value);
		final List<V> objects = new ArrayList<V>();
		objects.add(value);
		// Dispatches on every put, including when an existing key is replaced. The replaced value
		// is not sent on the remove signal.
		_addSignal.dispatch(objects);
		return oldValue;
	}

	@Override public void putAll(Map<? extends K, ? extends V> map) {
		for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
			// super.put skips the per-entry dispatch. One add dispatch then carries all the
			// values.
			super.put(entry.getKey(), entry.getValue());
		}

		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override public V remove(Object key) {
		final V oldValue = super.remove(key);
		// Removing an absent key, or a key mapped to null, dispatches nothing.
		if (oldValue != null) {
			final List<V> objects = new ArrayList<V>();
			objects.add(oldValue);
			_removeSignal.dispatch(objects);
		}
		return oldValue;
	}

	/**
	 * Removes all of the objects in the keys parameter from the Map.
	 *
	 * @param keys The keys of the Objects to remove.
	 */
	public void removeAll(List<? extends K> keys) {
		final List<V> removed = new ArrayList<V>();

		for (K k : keys) {
			final V value = super.remove(k);
			// Keys that are absent or mapped to null are left out of the dispatched list.
			if (value != null) {
				removed.add(value);
			}
		}

		if (!removed.isEmpty()) {
			_removeSignal.dispatch(removed);
		}
	}

	@Override public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	/**
	 * @see java.util.HashMap#clone()
	 */
	@Override public Map<K, V> clone() {
		// Returns a plain HashMap that has no signals or listeners.
		return new HashMap<K, V>(this);
	}

	/**
	 * These initializers read the static _signalFactory, so static injection must run first.
	 */
	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();
}
