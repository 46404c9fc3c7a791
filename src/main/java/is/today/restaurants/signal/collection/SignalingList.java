package is.today.restaurants.signal.collection;

import is.today.restaurants.signal.Signal;

import java.util.List;

/**
 * This interface defines the interface signaling lists will expose.  Object
 * collections that extend List and implement this collection will notify
 * registered listeners of various Signals upon changes to the
 * List.
 *
 *
 * @param <E> The type of objects in the List.
 */
public interface SignalingList<E> extends Iterable<E> {
	/**
	 * Getter for the signal that is dispatched when an Object is added.
	 * @return The Signal added to when an Object has been added.
	 */
	public Signal<List<E>> getAddSignal();

	/**
	 * Getter for the signal that is dispatched when an Object is removed.
	 * @return The Signal added to when an Object has been removed.
	 */
	public Signal<List<E>> getRemoveSignal();

	/**
	 * Getter for the signal that is dispatched when an Object has been reordered
	 * @return The Signal added to when an Object has been reordered
	 */
	public Signal<List<E>> getReorderSignal();

	/**
	 * @see java.util.List#get(int)
	 */
	public E get(int location);

	/**
	 * @see java.util.List#size()
	 */
	public int size();

	/**
	 * @see java.util.List#toArray(T[])
	 */
	public <T> T[] toArray(T[] array);
}
