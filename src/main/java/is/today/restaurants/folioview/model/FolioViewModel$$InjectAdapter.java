/*
 * Builds FolioViewModel instances for Dagger by calling its constructor. attach resolves the
 * OverlayBindingActionService and SignalFactory bindings by key, and getDependencies reports both
 * as dependencies needed to create the object. get then passes their current instances to the
 * constructor, so attach must have run before get.
 */
package is.today.restaurants.folioview.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
        implements Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;
    
    public FolioViewModel$$InjectAdapter() {
        // The true flag marks the binding as singleton, matching the @Singleton annotation on
        // FolioViewModel.
        super("is.today.restaurants.folioview.model.FolioViewModel",
                "members/is.today.restaurants.folioview.model.FolioViewModel", true,
                FolioViewModel.class);
    }
    
    @Override
    public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding(
                "is.today.restaurants.content.overlays.binding.OverlayBindingActionService",
                FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "is.today.restaurants.signal.SignalFactory", FolioViewModel.class);
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }
    
    @Override
    public FolioViewModel get() {
        // Arguments follow the constructor's parameter order: binding service first, then signal
        // factory.
        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
