package is.today.restaurants.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.JsonUtils}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("is.today.restaurants.utils.JsonUtils", "members/is.today.restaurants.utils.JsonUtils", true, is.today.restaurants.utils.JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    return new JsonUtils();
  }

}
