/*
 * Fills the static device-utilities field of FolioViewUtils from Dagger's object graph: attach
 * looks up the binding, then inject reads an instance from it.
 */
package is.today.restaurants.folioview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.utils.DeviceUtils;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
            "is.today.restaurants.utils.DeviceUtils",
            FolioViewUtils.class);
  }

  @Override public void inject() {
    // attach must run first; before that the binding field is still null and this call throws.
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
