/*
 * Dagger binding that supplies BackgroundExecutor by calling its no-argument constructor and
 * injecting no members.
 */
package is.today.restaurants.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    // Registers under the type's provider key and members key, with the singleton flag set to
    // true.
    super("is.today.restaurants.utils.concurrent.BackgroundExecutor", "members/is.today.restaurants.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
