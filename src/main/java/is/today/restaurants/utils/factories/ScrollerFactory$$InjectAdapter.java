package is.today.restaurants.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // The keys must match the fully qualified class name. True marks the binding singleton,
    // matching the annotation.
    super("is.today.restaurants.utils.factories.ScrollerFactory", "members/is.today.restaurants.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    // The constructor takes no dependencies, so it is built directly.
    return new ScrollerFactory();
  }

}
