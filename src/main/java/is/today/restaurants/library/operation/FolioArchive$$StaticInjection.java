/*
 * Sets FolioArchive's static PersistenceManager field from the object graph: attach requests the
 * binding and inject copies its value into the static field, so inject must follow attach.
 * FolioArchive.getDao reads that field and needs this to have run.
 */
package is.today.restaurants.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.persistence.PersistenceManager;

/**
 * A {@code StaticInjection} implementation which injects static fields.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }

}
