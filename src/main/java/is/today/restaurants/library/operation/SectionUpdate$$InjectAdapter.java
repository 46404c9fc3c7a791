/*
 * Dagger binding that both provides and injects SectionUpdate. attach looks up the FolioFactory
 * binding and the members binding of BaseSectionDownload. get() calls the package-private
 * no-argument constructor and then injectMembers. injectMembers sets _folioFactory before handing
 * the object to the superclass injection.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.model.FolioFactory;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // Registered under both a provide key and a members key, not as a singleton, which lets the
    // graph create instances as well as inject them.
    super("is.today.restaurants.library.operation.SectionUpdate", "members/is.today.restaurants.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("is.today.restaurants.model.FolioFactory", SectionUpdate.class);
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/is.today.restaurants.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedAdapters) {
    injectedAdapters.add(_folioFactory);
    injectedAdapters.add(supertype);
  }

  @Override
  public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionUpdate object) {
    // The own field is set first, then the BaseSectionDownload fields are injected through the
    // supertype binding.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
