package is.today.restaurants.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that creates instances of a given type by invoking its
 * no-args constructor.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    // No fields to inject. The true flag marks the binding as a singleton.
    super("is.today.restaurants.utils.TimeUtils", "members/is.today.restaurants.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    return new TimeUtils();
  }

}
