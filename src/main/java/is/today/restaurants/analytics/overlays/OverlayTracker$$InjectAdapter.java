/*
 * Supplies a Dagger members-injection binding for OverlayTracker. attach looks up the
 * FolioViewUtils and TrackerService bindings by key through the linker, and getDependencies
 * reports both as members-injection dependencies. injectMembers then copies their current values
 * into the tracker's fields. attach must run before injectMembers, because until then both binding
 * fields are null.
 */
package is.today.restaurants.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.folioview.controller.FolioViewUtils;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
        // The null first key means this binding provides no instances of its own; it only injects
        // members under the members/ key for OverlayTracker.
        super(null, "members/is.today.restaurants.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", OverlayTracker.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
