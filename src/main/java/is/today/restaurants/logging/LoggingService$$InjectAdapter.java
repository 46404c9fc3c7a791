/*
 * Provides and member-injects LoggingService for the Dagger 1 object graph. The linker calls
 * attach to resolve bindings for the four dependencies, and getDependencies reports them as
 * member-injection dependencies. get builds an instance with the no-argument constructor and then
 * fills its fields through injectMembers. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package is.today.restaurants.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LoggingService>} implementation which satisfies
 * Dagger's infrastructure requirements:
 * <ul>
 * <li>Injection of the LoggingService constructor {@code LoggingService()}
 * <li>Injection of the LoggingService members
 * (via {@code LoggingService}'s {@code MembersInjector<LoggingService>}).
 * </ul>
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
	/**
	 * Bindings resolved in attach; each one's get supplies the value assigned to the matching
	 * LoggingService field.
	 */
	private Binding<SettingsService> _settingsService;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<HttpUtils> _httpUtils;
	private Binding<BackgroundExecutor> _backgroundExecutor;

	public LoggingService$$InjectAdapter() {
		// Registers the provider key and members key for LoggingService; true marks the binding as
		// singleton, matching the class's @Singleton annotation.
		super("is.today.restaurants.logging.LoggingService", "members/is.today.restaurants.logging.LoggingService", true, LoggingService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", LoggingService.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", LoggingService.class);
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("is.today.restaurants.utils.HttpUtils", LoggingService.class);
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", LoggingService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four go into the members set and none into getBindings, because the constructor
		// takes no arguments and every dependency arrives through field injection.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_backgroundExecutor);
	}

	@Override
	public LoggingService get() {
		LoggingService result = new LoggingService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(LoggingService object) {
		object._settingsService = _settingsService.get();
		object._deviceUtils = _deviceUtils.get();
		object._httpUtils = _httpUtils.get();
		object._backgroundExecutor = _backgroundExecutor.get();
	}
}
