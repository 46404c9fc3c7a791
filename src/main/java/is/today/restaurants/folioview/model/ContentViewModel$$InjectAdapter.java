/*
 * Fills the SignalFactory field of a ContentViewModel through Dagger: attach looks up the binding
 * by its key, getDependencies lists it for members injection, and injectMembers copies the bound
 * instance into the field. attach must run before injectMembers, or the binding field is still
 * null.
 */
package is.today.restaurants.folioview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;

import java.util.Set;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel>
    implements MembersInjector<ContentViewModel> {
    private Binding<SignalFactory> _signalFactory;
    
    public ContentViewModel$$InjectAdapter() {
        // A null provide key with the members/ key registers this binding for field injection
        // only, and false marks it as not singleton.
        super(null, "members/is.today.restaurants.folioview.model.ContentViewModel", false,
                ContentViewModel.class);
    }
    
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "is.today.restaurants.signal.SignalFactory", ContentViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }
    
    @Override
    public void injectMembers(ContentViewModel obj) {
        obj._signalFactory = _signalFactory.get();
    }
}
