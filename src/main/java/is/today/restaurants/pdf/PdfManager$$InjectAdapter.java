package is.today.restaurants.pdf;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements
        MembersInjector<PdfManager>,
        Provider<PdfManager> {

    private Binding<BackgroundExecutor> _backgroundExecutor;

    public PdfManager$$InjectAdapter() {

        super("is.today.restaurants.pdf.PdfManager", "members/is.today.restaurants.pdf.PdfManager",
                true,
                PdfManager.class);
    }

    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        // The executor is resolved by its fully qualified key. PdfManager is named as the class
        // that requires it.
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor",
                PdfManager.class);
    }

    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {

        // The executor goes into the get set because it is a constructor parameter, which the
        // task scheduler is built from.
        getBindings.add(_backgroundExecutor);
    }

    @Override
    public PdfManager get() {

        // The executor is handed to the constructor, so the task scheduler is built with it.
        final PdfManager result = new PdfManager(_backgroundExecutor.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final PdfManager object) {

        // PdfManager has no injected fields.
    }

}
