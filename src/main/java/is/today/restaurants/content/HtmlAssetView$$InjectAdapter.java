/*
 * Dagger members injector for HtmlAssetView that resolves bindings for its three injected fields
 * plus a members binding for the DpsAbstractWebView supertype. attach must run first;
 * getDependencies lists all four as members-injection dependencies, and injectMembers sets the
 * subclass fields before handing the object to the supertype injector for the inherited ones.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.webview.DpsAbstractWebView;

import java.util.Set;

/**
 * Dagger members injector for the {@link HtmlAssetView} class. It also injects
 * the members of its {@link DpsAbstractWebView} supertype.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  /**
   * Injects the fields that DpsAbstractWebView declares, which this adapter does not set itself.
   */
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/is.today.restaurants.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("is.today.restaurants.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // The members/ key asks for the supertype's members injector rather than a provider.
    supertype = (Binding<DpsAbstractWebView>)linker.requestBinding("members/is.today.restaurants.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // Supertype injection runs after the subclass fields, so one call fills both layers.
    supertype.injectMembers(object);
  }

}
