package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code is.today.restaurants.jsapi.FolioDataApi}'s constructor and fields.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
    implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // The singleton flag is true, matching @Singleton on FolioDataApi; FolioDataApi.class is
    // recorded as the requiring class.
    super("is.today.restaurants.jsapi.FolioDataApi", "members/is.today.restaurants.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys under which the graph provides
    // these types.
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", FolioDataApi.class);
    // Requested by the base class's members key so that fields injected on JsApiService are filled
    // in.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  /**
   * Used internally get dependencies of a given binding.
   * @param getBindings The linked {@linkplain java.util.Map map of bindings} in the current
   * object graph.
   * @param injectMembersBindings The set of {@linkplain dagger.internal.Binding#requiredBindings()
   * required bindings} to be populated.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    // Both constructor arguments go in the get set; the supertype only feeds member injection.
    getBindings.add(folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override public FolioDataApi get() {
    // Arguments are in constructor order: view model, then view utils.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    // Superclass members are injected after construction, so they are not yet set while the
    // constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }

}
