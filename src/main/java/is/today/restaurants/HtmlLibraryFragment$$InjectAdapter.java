/*
 * A Dagger binding that builds HtmlLibraryFragment instances and fills their three injected
 * service fields. The linker first calls attach, which resolves one binding per service by its key
 * string. getDependencies then reports those bindings as members-injection needs. get or
 * injectMembers read each binding's value into the fragment's package-visible fields. attach must
 * run before get or injectMembers, because the binding fields stay null until then.
 */
package is.today.restaurants;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerServiceUtils;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.utils.PreferencesService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code HtmlLibraryFragment}.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment>
        implements Provider<HtmlLibraryFragment>, MembersInjector<HtmlLibraryFragment> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<SettingsService> _settingsService;
    private Binding<TrackerServiceUtils> _trackerServiceUtils;

    public HtmlLibraryFragment$$InjectAdapter() {
        // The first key is the provides key and the second is the members-injection key; false
        // marks the binding as not a singleton.
        super("is.today.restaurants.HtmlLibraryFragment", "members/is.today.restaurants.HtmlLibraryFragment",
                false, HtmlLibraryFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("is.today.restaurants.utils.PreferencesService", HtmlLibraryFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", HtmlLibraryFragment.class);
        _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("is.today.restaurants.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The bindings go in the members set, not the get set, because the fragment receives them
        // through fields rather than constructor arguments.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_trackerServiceUtils);
    }

    @Override
    public HtmlLibraryFragment get() {
        // The fragment's own constructor already injects through the application graph, so here
        // the fields are filled again after that constructor returns.
        HtmlLibraryFragment result = new HtmlLibraryFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HtmlLibraryFragment object) {
        object._preferencesService = _preferencesService.get();
        object._settingsService = _settingsService.get();
        object._trackerServiceUtils = _trackerServiceUtils.get();
    }
}
