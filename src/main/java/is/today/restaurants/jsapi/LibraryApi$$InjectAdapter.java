package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for constructing and injecting LibraryApi.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  /**
   * Creates a new binding to the constructor.
   */
  public LibraryApi$$InjectAdapter() {
    // Has both a provide key and a members key. true marks it as a singleton, matching @Singleton.
    super("is.today.restaurants.jsapi.LibraryApi", "members/is.today.restaurants.jsapi.LibraryApi", true, LibraryApi.class);
  }

  /**
   * Invoked to create references to any injected properties. This method
   * must be invoked before any other methods on this class.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", LibraryApi.class);
    // LibraryApi declares no injected fields, so member injection is all inherited from
    // FolioApiService.
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  /**
   * Returns references to the transitive dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The model is a constructor dependency. The supertype is needed only for member injection.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates and injects a new instance of this type.
   */
  @Override public LibraryApi get() {
    // The constructor gets the model first, and member fields are injected after.
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields of this type, also injecting all of its
   * ancestors.
   */
  @Override public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
