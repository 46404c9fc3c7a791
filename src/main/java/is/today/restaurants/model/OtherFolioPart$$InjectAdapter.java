package is.today.restaurants.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OtherFolioPart>} implementation which provides instances of {@code OtherFolioPart}
 * and injects their members.
 */
public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {


  private Binding<FolioPart> supertype;

  /**
   * Creates a new injection adapter for {@code OtherFolioPart}.
   */
  public OtherFolioPart$$InjectAdapter() {
    // Both a provide key and a members key, so this binding can create instances as well as inject
    // them.
    super("is.today.restaurants.model.OtherFolioPart", "members/is.today.restaurants.model.OtherFolioPart", false, OtherFolioPart.class);
  }

  /**
   * Uses {@code linker} to obtain the binding for the members of the supertype.
   */
  @SuppressWarnings("unchecked") // Unsafe!
  @Override public void attach(Linker linker) {
    // Delegates to FolioPart's members binding, so the inherited fields get injected.
    supertype = (Binding<FolioPart>) linker.requestBinding("members/is.today.restaurants.model.FolioPart", OtherFolioPart.class, false, true);
  }

  /** Adds the bindings used for member injection. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(supertype);
  }

  /** Sets all of the annotated fields in {@code object}. */
  @Override public void injectMembers(OtherFolioPart object) {
    supertype.injectMembers(object);
  }

  @Override
  public OtherFolioPart get() {
    	// The no-argument constructor leaves folio and section unloaded. injectMembers then fills
    	// the inherited fields.
    	OtherFolioPart result = new OtherFolioPart();
    	injectMembers(result);
    	return result;
  }


}
