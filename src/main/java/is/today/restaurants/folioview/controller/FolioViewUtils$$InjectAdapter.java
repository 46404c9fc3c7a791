/*
 * Supplies FolioViewUtils instances to Dagger's object graph, creating each one with the
 * no-argument constructor and telling the superclass that the binding is a singleton.
 */
package is.today.restaurants.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    super("is.today.restaurants.folioview.controller.FolioViewUtils",
        "members/is.today.restaurants.folioview.controller.FolioViewUtils",
        /* singleton */ true,
        FolioViewUtils.class);
  }

  @Override public FolioViewUtils get() {
    return new FolioViewUtils();
  }
}
