package is.today.restaurants.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject instances of {@code DpsWebViewClient}
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
    implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    super("is.today.restaurants.webview.DpsWebViewClient", "members/is.today.restaurants.webview.DpsWebViewClient", false,
        DpsWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", DpsWebViewClient.class);
  }

  /**
   * Returns the binding's dependencies, so that {@code Linker.linkAll} can
   * build a complete dependency graph. This method must not be called before
   * {@link #attach} has been.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * Returns a fully-injected instance of {@code DpsWebViewClient}.
   */
  @Override
  public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its injection dependencies.
   */
  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }

}
