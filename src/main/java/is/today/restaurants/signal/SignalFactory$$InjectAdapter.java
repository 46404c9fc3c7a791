/*
 * Lets Dagger supply SignalFactory; get builds each instance with the no-argument constructor.
 */
package is.today.restaurants.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Adapter for the SignalFactory class.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
	public SignalFactory$$InjectAdapter() {
		// The third argument, true, marks the binding as a singleton, matching the @Singleton
		// annotation on SignalFactory.
		super("is.today.restaurants.signal.SignalFactory", "members/is.today.restaurants.signal.SignalFactory", true, SignalFactory.class);
	}

	@Override public SignalFactory get() {
		return new SignalFactory();
	}
}
