/*
 * Dagger binding that builds ArticleCacheUtilities and fills its two injected fields. The linker
 * calls attach first to resolve bindings for FileUtils and StreamFactory; getDependencies reports
 * both as members-injection dependencies; get constructs an instance with the no-argument
 * constructor and then injectMembers copies a value from each resolved binding into the
 * package-visible fields. attach must run before get or injectMembers, because the binding fields
 * are null until then.
 */
package is.today.restaurants.folioview.cache;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ArticleCacheUtilities}. It assembles {@link ArticleCacheUtilities}
 * instances and injects their fields.
 */
public final class ArticleCacheUtilities$$InjectAdapter extends Binding<ArticleCacheUtilities> implements
        MembersInjector<ArticleCacheUtilities>, Provider<ArticleCacheUtilities> {
    private Binding<FileUtils> _fileUtils;
    private Binding<StreamFactory> _streamFactory;

    public ArticleCacheUtilities$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the class's @Singleton
    // annotation.
    super("is.today.restaurants.folioview.cache.ArticleCacheUtilities", "members/is.today.restaurants.folioview.cache.ArticleCacheUtilities",
          true, ArticleCacheUtilities.class);
    }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)
        linker.requestBinding("is.today.restaurants.utils.FileUtils", ArticleCacheUtilities.class);
        _streamFactory = (Binding<StreamFactory>)
        linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", ArticleCacheUtilities.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_streamFactory);
  }

  @Override public ArticleCacheUtilities get() {
    ArticleCacheUtilities result = new ArticleCacheUtilities();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticleCacheUtilities object) {
    object._fileUtils = _fileUtils.get();
    object._streamFactory = _streamFactory.get();
  }

}
