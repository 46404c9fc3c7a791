package is.today.restaurants.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.utils.ExternalIntentHandler;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NavigationController>} implementation which satisfies
 * Dagger's requirements for injecting {@code NavigationController}.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public NavigationController$$InjectAdapter() {
        // The arguments are the provide key, the members key, true for singleton scope matching
        // @Singleton, and the class that requires them.
        super("is.today.restaurants.folioview.controller.NavigationController", "members/is.today.restaurants.folioview.controller.NavigationController", true, NavigationController.class);
    }

    /**
     * Used internally by Dagger to fill the {@code Binding}'s fields with the objects it needs.
     * This method is called prior to {@link #get()} or {@link #injectMembers(NavigationController)}.
     *
     * @param linker the linker that can be used to create bindings for the fields.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names. Renaming or moving a dependency type requires
        // updating these strings.
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", NavigationController.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", NavigationController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("is.today.restaurants.folioview.controller.ViewControllerFactory", NavigationController.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", NavigationController.class);
    }

    /**
     * Registers the types of objects needed for this {@code Binding}
     * and its supertypes for Injection.
     *
     * @param getBindings           A Set to add our required dependencies for get() to
     * @param injectMembersBindings A Set to add our required injected fields to
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The constructor takes no arguments, so all dependencies are field injections and
        // getBindings stays empty.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_externalIntentHandler);
    }

    /**
     * Returns a fully injected instance of the corresponding type.
     */
    @Override
    public NavigationController get() {
        // The new instance has no folio until setCurrentFolio is called.
        NavigationController result = new NavigationController();
        injectMembers(result);
        return result;
    }

    /**
     * Injects member fields of the given instance.
     */
    @Override
    public void injectMembers(NavigationController object) {
        // These fields are package-private, so this adapter must stay in the controller's package.
        object._folioViewUtils = _folioViewUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._controllerFactory = _controllerFactory.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }

}
