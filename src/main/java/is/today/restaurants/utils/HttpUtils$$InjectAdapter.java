package is.today.restaurants.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.net.HttpUrlConnectionFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.HttpUtils}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("is.today.restaurants.utils.HttpUtils", "members/is.today.restaurants.utils.HttpUtils", true, is.today.restaurants.utils.HttpUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("is.today.restaurants.net.HttpUrlConnectionFactory", is.today.restaurants.utils.HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
