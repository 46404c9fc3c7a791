/*
 * Lets Dagger create SignalingHashMap instances; get calls the no-argument constructor and returns
 * a raw map.
 */
package is.today.restaurants.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Inject Adapter for the SignalingHashMap class
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
	public SignalingHashMap$$InjectAdapter() {
		// false marks the binding as not a singleton, so each injection receives a new, empty map.
		super("is.today.restaurants.signal.collection.SignalingHashMap<K, V>", "members/is.today.restaurants.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
	}

	@Override public SignalingHashMap get() {
		return new SignalingHashMap();
	}
}
