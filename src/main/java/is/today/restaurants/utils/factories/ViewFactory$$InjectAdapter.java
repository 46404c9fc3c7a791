/*
 * Dagger binding that constructs ViewFactory with its no-argument constructor.
 */
package is.today.restaurants.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    // Passes the type's two binding keys and true for the singleton flag.
    super("is.today.restaurants.utils.factories.ViewFactory", "members/is.today.restaurants.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}
