/*
 * Dagger binding that builds the gesture detector. attach looks up the Context and listener
 * bindings through the linker, getDependencies reports them, and get passes their values to the
 * constructor. attach must run before get, or the two fields are still null.
 */
package is.today.restaurants.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link FolioViewGestureDetector} instances.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {

  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;
  
  public FolioViewGestureDetector$$InjectAdapter() {
    super("is.today.restaurants.folioview.gesture.FolioViewGestureDetector", "members/is.today.restaurants.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }
  
  @Override public void attach(Linker linker) {
  		context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
  		listener = (Binding<FolioViewGestureListener>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> dependencies) {
    // Both are constructor arguments, so they go into bindings; nothing is added to dependencies,
    // as no fields are injected.
    bindings.add(context);
    bindings.add(listener);
  }
  
  @Override
  public FolioViewGestureDetector get() {
      // Builds a new detector from the current Context and listener values.
      return new FolioViewGestureDetector(context.get(), listener.get());
  }
  
}
