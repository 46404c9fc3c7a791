/*
 * Dagger binding that provides ThreadUtils through its no-argument constructor.
 */
package is.today.restaurants.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    // Keys the binding by class name and members key, and passes true as the singleton flag.
    super("is.today.restaurants.utils.concurrent.ThreadUtils", "members/is.today.restaurants.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
