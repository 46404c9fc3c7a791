/*
 * Dagger members injector for SignIn. attach resolves the AuthenticationProvider and LibraryModel
 * bindings plus Operation's members binding. injectMembers sets both fields and then runs the
 * Operation injection. Unlike SectionUpdate's adapter, it is not a Provider and passes null as its
 * provide key, so it only injects SignIn instances built elsewhere; SignIn's constructor takes
 * credentials.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // A null provide key means this binding can only inject members and cannot create SignIn
    // objects.
    super(null, "members/is.today.restaurants.library.operation.SignIn", false, SignIn.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", SignIn.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", SignIn.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedAdapters) {
    injectedAdapters.add(_authenticationProvider);
    injectedAdapters.add(_libraryModel);
    injectedAdapters.add(supertype);
  }

  @Override
  public void injectMembers(SignIn object) {
    // Both SignIn fields are set before the Operation fields are injected.
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    supertype.injectMembers(object);
  }

}
