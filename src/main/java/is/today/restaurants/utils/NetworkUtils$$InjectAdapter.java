package is.today.restaurants.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binding} to inject instances of {@link is.today.restaurants.utils.NetworkUtils}.
 * Do not reference this type directly. To obtain an instance of
 * {@code NetworkUtils}, inject {@link javax.inject.Provider<is.today.restaurants.utils.NetworkUtils>}
 * or {@link dagger.Lazy<is.today.restaurants.utils.NetworkUtils>}.
 *
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  /**
   * Filled by attach; one binding for each constructor parameter of NetworkUtils.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  /**
   * Creates a new binding to {@link is.today.restaurants.utils.NetworkUtils}, injecting
   * dependencies into that {@link javax.inject.Provider}'s member fields.
   */
  public NetworkUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // NetworkUtils.
    super("is.today.restaurants.utils.NetworkUtils", "members/is.today.restaurants.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Links this binding with its dependencies in {@code linker}.
   */
  @SuppressWarnings("unchecked")  // Unsafe cast from Binding<capture of ? extends Object> to Binding<capture of ? super SignalFactory>
@Override
  public void attach(Linker linker) {
    // The string keys must equal the fully qualified names the graph provides. NetworkUtils.class
    // is recorded as the type that requires them.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  /**
   * Adds this binding's dependencies to {@code getBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declaring every dependency lets the linker check the graph before get is called.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  /**
   * Returns a fully-populated instance of {@code is.today.restaurants.utils.NetworkUtils}.
   */
  @Override
  public NetworkUtils get() {
    // Arguments follow the constructor order. Each call builds a new instance; reuse depends on
    // the singleton flag.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
