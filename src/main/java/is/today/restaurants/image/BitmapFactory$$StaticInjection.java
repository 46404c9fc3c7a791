/*
 * Fills the static DeviceUtils field of BitmapFactory: attach looks up its binding from the
 * linker, and inject, which needs attach to have run, copies the bound value into that static
 * field.
 */
package is.today.restaurants.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.utils.DeviceUtils;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("is.today.restaurants.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
