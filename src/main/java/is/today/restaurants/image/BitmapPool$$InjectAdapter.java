/*
 * Dagger binding that builds BitmapPool instances and fills in their two injected fields. attach
 * looks up the DeviceUtils and BitmapUtils bindings through the linker, getDependencies reports
 * them as field dependencies, and get calls the no-argument constructor and then injectMembers.
 * attach must run before get or injectMembers, because the two binding fields stay null until
 * then.
 */
package is.today.restaurants.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.DeviceUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapPool>} implementation, which handles constructing
 * instances of {@link BitmapPool} on request.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
    implements MembersInjector<BitmapPool>, Provider<BitmapPool> {

  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  /**
   * Constructs a new {@code BitmapPool$$InjectAdapter}.
   */
  public BitmapPool$$InjectAdapter() {
    // The arguments are the provider key, the members key, a singleton flag (true, matching
    // BitmapPool's @Singleton) and the class that needs the binding.
    super("is.today.restaurants.image.BitmapPool", "members/is.today.restaurants.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, with BitmapPool.class given as the
    // class that requires them.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("is.today.restaurants.utils.BitmapUtils", BitmapPool.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members-injection set, not getBindings, because they are assigned to fields
    // rather than passed as constructor arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    // Fields are injected only after construction, so they are not yet set while this call's
    // constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
