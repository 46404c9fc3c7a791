/*
 * Dagger members injector that fills the injected signal factory field of CustomVideoControls.
 * attach resolves the binding through the linker, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies its value into the field. attach must run
 * before injectMembers, or the binding is still null.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@link is.today.restaurants.content.overlays.CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
    implements MembersInjector<CustomVideoControls> {

  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    // No provide key is given, so this binding only fills fields of an existing instance and never
    // constructs one.
    super(null, "members/is.today.restaurants.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", CustomVideoControls.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
  }
}
