package is.today.restaurants.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.MediaUtils}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("is.today.restaurants.utils.MediaUtils", "members/is.today.restaurants.utils.MediaUtils", true, is.today.restaurants.utils.MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    return new MediaUtils();
  }

}
