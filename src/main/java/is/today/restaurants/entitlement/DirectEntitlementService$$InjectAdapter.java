/*
 * Dagger binding that builds DirectEntitlementService through its injected constructor. attach
 * asks the linker for one binding per constructor argument, keyed by class name. getDependencies
 * reports all five as get-dependencies so the graph can check them before use, and get pulls an
 * instance from each and passes them in constructor order. It does not implement MembersInjector,
 * and the service shown has no injected fields.
 */
package is.today.restaurants.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DirectEntitlementService}.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    super("is.today.restaurants.entitlement.DirectEntitlementService", "members/is.today.restaurants.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // All five lookups must be done in attach before get is called, or get dereferences null
    // bindings.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("is.today.restaurants.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("is.today.restaurants.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are added to getBindings, not injectMembersBindings, because every dependency is a
    // constructor argument.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // The argument order must match the constructor: SignalFactory, HttpUtils, SettingsService,
    // DeviceUtils, then DirectEntitlementParser.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}
