/*
 * Dagger binding that constructs PreviewCachingStrategyFactory and fills its FolioPreviewProvider
 * field. attach resolves the provider binding by key, and getDependencies reports it as a members
 * dependency. get creates the factory with its empty constructor and then calls injectMembers, so
 * the field is set before the factory is returned. attach has to run before get or injectMembers.
 */
package is.today.restaurants.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.preview.FolioPreviewProvider;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code PreviewCachingStrategyFactory}'s static and injected members.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the @Singleton factory.
    super("is.today.restaurants.library.PreviewCachingStrategyFactory", "members/is.today.restaurants.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("is.today.restaurants.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
