/*
 * Dagger binding that yields a fresh StreamFactory on each get call.
 */
package is.today.restaurants.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    // Supplies the provider and members keys and sets the singleton flag to true.
    super("is.today.restaurants.utils.factories.StreamFactory", "members/is.today.restaurants.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}
