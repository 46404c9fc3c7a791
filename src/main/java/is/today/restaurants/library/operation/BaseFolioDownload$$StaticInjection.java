/*
 * Fills BaseFolioDownload's static _persistenceManager field: attach requests the
 * PersistenceManager binding from the Linker, and inject, which must run after attach, stores that
 * binding's instance in the field shared by every download.
 */
package is.today.restaurants.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.persistence.PersistenceManager;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker)
    {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", BaseFolioDownload.class);
    }

    @Override
    public void inject()
    {
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}
