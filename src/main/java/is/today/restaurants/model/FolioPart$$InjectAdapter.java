package is.today.restaurants.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.FileUtils;

import java.util.Set;

/**
 * A {@code Binding<FolioPart>} implementation which injects the members of {@code FolioPart}.
 */
public final class FolioPart$$InjectAdapter extends Binding<FolioPart> implements MembersInjector<FolioPart> {

  private Binding<FileUtils> _fileUtils;
  private Binding<ContentImpl> supertype;

  /**
   * Creates a new injection adapter for members of {@code FolioPart}.
   */
  public FolioPart$$InjectAdapter() {
    // The provide key is null, so this binding only injects members into existing FolioPart
    // objects. The false marks it as not a singleton.
    super(null, "members/is.today.restaurants.model.FolioPart", false, FolioPart.class);
  }

  /**
   * Uses {@code linker} to obtain bindings for all injectable fields
   * and for the members of the supertype.
   */
  @SuppressWarnings("unchecked") // Unsafe!
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", FolioPart.class);
    // The ContentImpl members binding lets injectMembers pass the object on so the inherited
    // fields are injected too.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/is.today.restaurants.model.ContentImpl", FolioPart.class, false, true);
  }

  /** Adds the bindings used for member injection. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_fileUtils);
    injectBindings.add(supertype);
  }

  /** Sets all of the annotated fields in {@code object}. */
  @Override public void injectMembers(FolioPart object) {
    object._fileUtils = _fileUtils.get();
    // FolioPart's own field is set first, then ContentImpl's fields.
    supertype.injectMembers(object);
  }

}
