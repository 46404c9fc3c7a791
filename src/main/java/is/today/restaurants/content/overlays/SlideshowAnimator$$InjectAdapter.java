/*
 * Dagger members-injection binding for SlideshowAnimator. attach resolves the AnimatorSetFactory
 * binding through the linker, and getDependencies reports it as a members dependency.
 * injectMembers then copies that binding's instance into the animator's field, so attach must run
 * before injectMembers.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using dagger's type adapter.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        super(null, "members/is.today.restaurants.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
    }


    @Override
    public void attach(Linker linker) {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("is.today.restaurants.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_animatorSetFactory);
    }


    @Override
    public void injectMembers(SlideshowAnimator object) {
        // Writes the field directly, so the field in SlideshowAnimator cannot be private.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
