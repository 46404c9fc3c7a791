/*
 * Supplies TransactionApi to the Dagger object graph and fills its injected fields. attach looks
 * up one binding per dependency, plus the members binding of JsApiService. getDependencies reports
 * those bindings to the linker. get builds an instance and hands it to injectMembers, which sets
 * the fields and then delegates to the superclass binding. attach has to run before get or
 * injectMembers, because the binding fields stay null until it does.
 */
package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<TransactionApi>} implementation which satisfies
 * Dagger's compile-time verification requirement. This class
 * should never be used by external code.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag and the requiring
    // class. The true flag matches the @Singleton annotation on TransactionApi.
    super("is.today.restaurants.jsapi.TransactionApi", "members/is.today.restaurants.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("is.today.restaurants.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("is.today.restaurants.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The members key asks only for injection of the fields declared in JsApiService, not for a
    // provider that builds one.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
    // Listing all six bindings lets the linker check and link the whole graph before any instance
    // is built; the injectable set is left untouched.
    dependencies.add(_libraryOperationFactory);
    dependencies.add(_authenticationProvider);
    dependencies.add(_libraryModel);
    dependencies.add(_operationManager);
    dependencies.add(_executor);
    dependencies.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    // The instance comes from the no-argument constructor, so every dependency arrives through
    // field assignment afterwards.
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    // The superclass fields are injected last, after this class's own fields.
    supertype.injectMembers(object);
  }
}
