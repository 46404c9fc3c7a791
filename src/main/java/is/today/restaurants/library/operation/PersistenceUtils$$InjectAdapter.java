/*
 * Lets a Dagger object graph create PersistenceUtils by calling its no-argument constructor. With
 * no dependencies it needs no attach or getDependencies, and the true argument marks it as a
 * singleton.
 */
package is.today.restaurants.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link PersistenceUtils}.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("is.today.restaurants.library.operation.PersistenceUtils", "members/is.today.restaurants.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
