/*
 * Supplies MemoryManager instances to Dagger. attach looks up the SignalFactory, DeviceUtils and
 * ThreadUtils bindings before anything else can use them. get passes the SignalFactory to the
 * constructor and then assigns DeviceUtils and ThreadUtils through injectMembers.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter
	extends Binding<MemoryManager>
	implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> _signalFactoryBinding;
  private Binding<DeviceUtils>  _deviceUtilsBinding;
  private Binding<ThreadUtils>  _threadUtilsBinding;

  public MemoryManager$$InjectAdapter() {
	  // The true flag registers this binding as a singleton, matching the @Singleton annotation on
	  // MemoryManager.
	  super("is.today.restaurants.content.MemoryManager", "members/is.today.restaurants.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
	  _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", MemoryManager.class);
	  _deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", MemoryManager.class);
    _threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> classBindings) {
	  // SignalFactory is a constructor argument, so it goes into the first set. The two field
	  // injections go into the second.
	  injectableBindings.add(_signalFactoryBinding);
	  classBindings.add(_deviceUtilsBinding);
    classBindings.add(_threadUtilsBinding);
  }

  @Override
  public MemoryManager get() {
    // The constructor already injects itself through the application graph and reads _deviceUtils,
    // so the field assignments below come after the object has been built and overwrite fields
    // that are already set.
    MemoryManager result = new MemoryManager(_signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
	  object._deviceUtils = _deviceUtilsBinding.get();
    object._threadUtils = _threadUtilsBinding.get();
  }
}
