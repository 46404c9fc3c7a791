/*
 * Dagger binding that sets the injected WebViewUtils field on an existing HtmlLibraryView. With a
 * null provide key, it cannot create views itself. attach resolves the WebViewUtils binding,
 * getDependencies reports it, and injectMembers reads a value from it, so attach must run first.
 */
package is.today.restaurants.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.web.WebViewUtils;

import java.util.Set;

/**
 * A {@code Binder} of {@code HtmlLibraryView}'s static and injected members.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;

  public HtmlLibraryView$$InjectAdapter() {
    super(null, "members/is.today.restaurants.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("is.today.restaurants.web.WebViewUtils", HtmlLibraryView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}
