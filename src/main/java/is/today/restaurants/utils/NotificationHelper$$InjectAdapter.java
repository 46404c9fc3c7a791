package is.today.restaurants.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binding} to inject instances of {@link is.today.restaurants.utils.NotificationHelper}.
 * Do not reference this type directly. To obtain an instance of
 * {@code NotificationHelper}, inject {@link javax.inject.Provider<is.today.restaurants.utils.NotificationHelper>}
 * or {@link dagger.Lazy<is.today.restaurants.utils.NotificationHelper>}.
 *
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  /**
   * Creates a new binding to {@link is.today.restaurants.utils.NotificationHelper}, injecting
   * dependencies into that {@link javax.inject.Provider}'s member fields.
   */
  public NotificationHelper$$InjectAdapter() {
    // The helper has no dependencies, so attach and getDependencies are not overridden. The true
    // flag matches @Singleton.
    super("is.today.restaurants.utils.NotificationHelper", "members/is.today.restaurants.utils.NotificationHelper", true, NotificationHelper.class);
  }

  /**
   * Returns a fully-populated instance of {@code is.today.restaurants.utils.NotificationHelper}.
   */
  @Override
  public NotificationHelper get() {
    // No arguments are passed; the constructor reads the application context itself.
    return new NotificationHelper();
  }

}
