/*
 * Creates and injects EntitlementService objects for the Dagger runtime. attach resolves one
 * binding per dependency from the linker, keyed by fully qualified type name. get builds the
 * service from the three constructor bindings and then fills its five fields through
 * injectMembers. getDependencies reports the same split so the graph can be checked. attach must
 * run before get or injectMembers, because every binding field stays null until then.
 */
package is.today.restaurants.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link EntitlementService} instances and injects their
 * {@code @Inject} annotated fields.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
	private Binding<HttpUtils> field__httpUtils;
	private Binding<SettingsService> field__settingsService;
	private Binding<EntitlementXmlParser> field__xmlParser;
	private Binding<DeviceUtils> field__deviceUtils;
	private Binding<DirectEntitlementService> field__directEntitlementService;
	private Binding<SignalFactory> parameter_signalFactory;
	private Binding<BackgroundExecutor> parameter_backgroundExecutor;
	private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;

	public EntitlementService$$InjectAdapter() {
		// The first key provides the instance and the second injects members; true marks the
		// binding as a singleton, matching the @Singleton annotation on EntitlementService.
		super("is.today.restaurants.entitlement.EntitlementService", "members/is.today.restaurants.entitlement.EntitlementService", true, EntitlementService.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	public void attach(Linker linker) {
		// The three constructor bindings are requested in the same order as the constructor's
		// parameters.
		parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", EntitlementService.class);
		parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", EntitlementService.class);
		parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("is.today.restaurants.utils.SharedPreferencesFactory", EntitlementService.class);
		field__httpUtils = (Binding<HttpUtils>) linker.requestBinding("is.today.restaurants.utils.HttpUtils", EntitlementService.class);
		field__settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", EntitlementService.class);
		field__xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementXmlParser", EntitlementService.class);
		field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", EntitlementService.class);
		field__directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.DirectEntitlementService", EntitlementService.class);
	}

	/**
	 * Used internally to obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Constructor dependencies go into getBindings because they are needed to create the
		// instance; field dependencies go into injectMembersBindings because they are needed only
		// after creation.
		getBindings.add(parameter_signalFactory);
		getBindings.add(parameter_backgroundExecutor);
		getBindings.add(parameter_sharedPrefsFactory);
		injectMembersBindings.add(field__httpUtils);
		injectMembersBindings.add(field__settingsService);
		injectMembersBindings.add(field__xmlParser);
		injectMembersBindings.add(field__deviceUtils);
		injectMembersBindings.add(field__directEntitlementService);
	}

	/**
	 * Returns the fully provisioned instance satisfying the contract for
	 * {@code @Provides} or {@code @Inject} methods.
	 */
	@Override
	public EntitlementService get() {
		// Arguments must stay in constructor order: signal factory, background executor, shared
		// preferences factory. Fields are injected only after the constructor returns.
		EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the specified instance.
	 */
	@Override
	public void injectMembers(EntitlementService object) {
		// The service's fields are package-private, so this adapter must live in the same package
		// to assign them directly.
		object._httpUtils = field__httpUtils.get();
		object._settingsService = field__settingsService.get();
		object._xmlParser = field__xmlParser.get();
		object._deviceUtils = field__deviceUtils.get();
		object._directEntitlementService = field__directEntitlementService.get();
	}
}
