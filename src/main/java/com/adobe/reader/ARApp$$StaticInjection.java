/*
 * Dagger static-injection adapter for ARApp: attach resolves the DeviceUtils and BitmapPool
 * bindings from the linker, and inject then copies their instances into ARApp's static fields.
 */
package com.adobe.reader;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import is.today.restaurants.image.BitmapPool;
import is.today.restaurants.utils.DeviceUtils;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("is.today.restaurants.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // Needs attach to have run first, since the bindings read here are only set there.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
