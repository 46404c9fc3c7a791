package is.today.restaurants.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.ExternalIntentHandler}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    super("is.today.restaurants.utils.ExternalIntentHandler", "members/is.today.restaurants.utils.ExternalIntentHandler", true, is.today.restaurants.utils.ExternalIntentHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", is.today.restaurants.utils.ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
