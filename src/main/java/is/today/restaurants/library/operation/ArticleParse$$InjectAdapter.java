/*
 * Fills the injected fields of an existing ArticleParse. The four fields declared on ArticleParse
 * are set first, and then the Operation members binding fills the inherited ones. The provide key
 * is null and no Provider is implemented, so this adapter never creates an ArticleParse; callers
 * build the object with its arguments and then hand it over for member injection.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // The null provide key means there is only a members binding, and false makes it
    // non-singleton.
    super(null, "members/is.today.restaurants.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("is.today.restaurants.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", ArticleParse.class);
    // The "members/" prefix asks for Operation's field-injection binding, not for a provider of
    // Operation, so that superclass fields are covered too.
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    // Superclass injection comes after the subclass fields; both must be set before doWork runs.
    supertype.injectMembers(object);
  }
}
