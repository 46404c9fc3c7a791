package is.today.restaurants.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.FolioDescriptorUtils}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("is.today.restaurants.utils.FolioDescriptorUtils", "members/is.today.restaurants.utils.FolioDescriptorUtils", true, is.today.restaurants.utils.FolioDescriptorUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", is.today.restaurants.utils.FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
