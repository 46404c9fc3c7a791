package is.today.restaurants.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding to inject instances of {@code WebViewUtils}
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils>
    implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("is.today.restaurants.web.WebViewUtils", "members/is.today.restaurants.web.WebViewUtils", true /* singleton */,
        WebViewUtils.class);
  }

  /**
   * Returns a fully-injected instance of {@code WebViewUtils}.
   */
  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }

}
