/*
 * Sets OtherFolioPart's static PersistenceManager: attach fetches the binding from the linker,
 * then inject copies its instance into that field.
 */
package is.today.restaurants.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.persistence.PersistenceManager;

public final class OtherFolioPart$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;



  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
	  _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", OtherFolioPart.class);
  }

  @Override public void inject() {
	  // OtherFolioPart.getDao creates its DAO through this field, so this assignment must come
	  // first.
	  OtherFolioPart._persistenceManager = _persistenceManager.get(); 
  }
  
}
