package is.today.restaurants.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that creates instances of a given type by invoking its
 * no-args constructor.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    // There are no injected fields, so no attach step is needed. The true flag lets the linker
    // cache the single instance.
    super("is.today.restaurants.utils.SharedPreferencesFactory", "members/is.today.restaurants.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }

}
