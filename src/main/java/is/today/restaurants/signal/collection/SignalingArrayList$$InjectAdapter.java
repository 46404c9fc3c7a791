/*
 * Lets Dagger create SignalingArrayList instances; get calls the no-argument constructor and
 * returns a raw list.
 */
package is.today.restaurants.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Inject Adapter for the SignalingArrayList class
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
	public SignalingArrayList$$InjectAdapter() {
		// false marks the binding as not a singleton, so each injection receives a new, empty
		// list.
		super("is.today.restaurants.signal.collection.SignalingArrayList<E>", "members/is.today.restaurants.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
	}

	@Override public SignalingArrayList get() {
		return new SignalingArrayList();
	}
}
