package is.today.restaurants.signal.collection;

import is.today.restaurants.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface defines the interface signaling maps will expose.  Object
 * collections that extend Map and implement this collection will notify
 * registered listeners of various Signals upon changes to the
 * Map.
 *
 * @param <K> The type of the keys to the Map.
 * @param <V> The type of objects in the Map.
 */
public interface SignalingMap<K, V> {
	/**
	 * Getter for the signal that is dispatched when an Object is added.
	 *
	 * @return The Signal added to when an Object has been added.
	 */
	public Signal<List<V>> getAddSignal();

	/**
	 * Getter for the signal that is dispatched when an Object is removed.
	 *
	 * @return The Signal added to when an Object has been removed.
	 */
	public Signal<List<V>> getRemoveSignal();

	/**
	 * These mirror Map's read methods. No mutators are declared here, so changes go through the
	 * concrete map.
	 */
	public int size();

	public V get(Object key);

	public boolean containsKey(Object key);

	public boolean containsValue(Object value);

	public Set<K> keySet();

	public Collection<V> values();

	public boolean isEmpty();

	/**
	 * In SignalingHashMap this returns a plain HashMap without signals.
	 */
	public Map<K, V> clone();

}
