package is.today.restaurants.signal.collection;

import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Creates a Signal-aware ArrayList, nudging the standard ArrayList into a SignalingList
 *
 * @param <E> The type of objects that this SignalingArrayList holds.
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
	private static final long serialVersionUID = 4281171889657403472L;

	/**
	 * Constructor
	 */
	public SignalingArrayList() {
		super();
	}

	@Override public boolean add(E object) {
		final boolean changed = super.add(object);
		if (changed) {
			final List<E> added = new ArrayList<E>();
			added.add(object);
			// Handlers receive a new one-element list, not this list.
			_addSignal.dispatch(added);
		}

		return changed;
	}

	@Override public void add(int location, E object) {
		// An invalid location throws here, before anything is dispatched.
		super.add(location, object);
		final List<E> added = new ArrayList<E>();
		added.add(object);
		_addSignal.dispatch(added);
	}

	@Override public boolean addAll(Collection<? extends E> collection) {
		final boolean changed = super.addAll(collection);
		if (changed) {
			// Handlers receive a copy of the argument collection.
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return changed;
	}

	@Override public boolean addAll(int location, Collection<? extends E> collection) {
		final boolean changed = super.addAll(location, collection);
		if (changed) {
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return changed;
	}

	@Override public void clear() {
		if (!isEmpty()) {
			// The snapshot is taken before clearing so that handlers still see the removed
			// elements.
			final List<E> removed = (List<E>) clone();

			super.clear();
			_removeSignal.dispatch(removed);
		}
	}

	@Override public E remove(int location) {
		final List<E> removed = new ArrayList<E>();

		E object = super.remove(location);
		// Removing a null element by index dispatches nothing.
		if (object != null) {
			removed.add(object);
			_removeSignal.dispatch(removed);
		}
		return object;
	}

	@Override public boolean remove(Object object) {
		final boolean changed = super.remove(object);
		if (changed) {
			final List<E> removed = new ArrayList<E>();

			removed.add((E) object);

			_removeSignal.dispatch(removed);
		}
		return changed;
	}

	@Override public boolean removeAll(Collection<?> collection) {
		final List<E> removed = new ArrayList<E>();
		for (E element : this) {
			if (collection.contains(element)) {
				removed.add(element);
			}
		}
		final boolean changed = super.removeAll(collection);
		if (changed) {
			// Handlers receive the elements that were actually removed from this list.
			_removeSignal.dispatch(removed);
		}
		return changed;
	}

	@Override public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}

	/**
	 * Signal that dispatches events when an object is added to the list
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
	/**
	 * Signal that dispatches events when an object is removed from the list
	 */
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
	/**
	 * Signal that dispatches events when the list has been reordered
	 */
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	/**
	 * The SignalFactory is used to generate the SignalImpls (or Signals) to notify on array changes.
	 */
	@Inject /*package*/ static SignalFactory _signalFactory;
}
