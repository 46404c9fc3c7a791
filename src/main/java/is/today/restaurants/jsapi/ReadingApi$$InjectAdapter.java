package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.model.FolioViewModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for constructing and injecting ReadingApi.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  /**
   * Creates a new binding to the constructor.
   */
  public ReadingApi$$InjectAdapter() {
    // Has both a provide key and a members key. true marks it as a singleton, matching @Singleton.
    super("is.today.restaurants.jsapi.ReadingApi", "members/is.today.restaurants.jsapi.ReadingApi", true, ReadingApi.class);
  }

  /**
   * Invoked to create references to any injected properties. This method
   * must be invoked before any other methods on this class.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", ReadingApi.class);
    // ReadingApi declares no injected fields, so member injection is all inherited from
    // FolioApiService.
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  /**
   * Returns references to the transitive dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The view model is a constructor dependency. The supertype is needed only for member
    // injection.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates and injects a new instance of this type.
   */
  @Override public ReadingApi get() {
    // The constructor gets the view model first, and member fields are injected after.
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields of this type, also injecting all of its
   * ancestors.
   */
  @Override public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
