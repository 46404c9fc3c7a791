/*
 * Fills SignalingArrayList's static SignalFactory from the Dagger graph: attach looks up the
 * binding, then inject stores its instance.
 */
package is.today.restaurants.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.signal.SignalFactory;

/**
 * Static Injection for the SignalingArrayList class
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
	private Binding<SignalFactory> _signalFactory;

	public SignalingArrayList$$StaticInjection() {
	}

	@Override public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", SignalingArrayList.class);
	}

	@Override public void inject() {
		// Must run before any SignalingArrayList is built, because its signal fields call
		// createSignal on this static field.
		SignalingArrayList._signalFactory = _signalFactory.get();
	}
}
