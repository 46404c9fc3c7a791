/*
 * Lets the Dagger object graph build and fill FolioArchive instances. attach asks the linker for
 * bindings of six collaborators plus the members binding of Operation. getDependencies reports all
 * seven as members-injection dependencies so the graph can link them. get builds an instance with
 * the no-argument constructor and then calls injectMembers, which copies each binding's value into
 * the matching package-visible field and lets the Operation members binding fill inherited fields.
 * attach must run before get or injectMembers, because every binding field stays null until then.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioArchive>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructors and fields of FolioArchive
 * <li>Reporting FolioArchive's of dependencies
 * <li>Being a subtype of {@code Provider<FolioArchive>} to support circular
 *     dependencies.
 * </ul>
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  /**
   * Holds Operation's members binding rather than a provider of Operation; it is used only to
   * inject fields declared on the superclass.
   */
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The first key provides FolioArchive and the second, prefixed with members/, injects an
    // existing one; false marks the binding as not a singleton, so each get makes a new instance.
    super("is.today.restaurants.library.operation.FolioArchive", "members/is.today.restaurants.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("is.today.restaurants.library.operation.DownloadManager", FolioArchive.class);
    // Requested by its members key, so this binding injects Operation's fields into an existing
    // object instead of creating a new Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", FolioArchive.class, false, true);
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because the
   * constructor takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(supertype);
  }

  @Override public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    // Superclass fields are injected last, after all of this class's own fields are set.
    supertype.injectMembers(object);
  }

}
