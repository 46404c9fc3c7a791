/*
 * Dagger binding that fills the injected WebViewUtils field of an EntitlementBannerView. It offers
 * no provider, so the view is created elsewhere and passed to injectMembers. attach must run
 * first, because it looks up the WebViewUtils binding that injectMembers reads from.
 */
package is.today.restaurants.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.web.WebViewUtils;

import java.util.Set;

/**
 * A {@code Binder} of {@code EntitlementBannerView}'s static and injected members.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key with a members key makes this a members-only binding, and false is passed
    // as the singleton flag.
    super(null, "members/is.today.restaurants.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("is.today.restaurants.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}
