/*
 * Supplies InstantDownloadUtils objects to a Dagger object graph. attach resolves a binding for
 * each of the five injected fields, getDependencies reports those bindings for graph checks, and
 * get or injectMembers fills the fields from them. attach must run before get or injectMembers,
 * because the binding fields stay null until it does. Every get call builds a new instance.
 */
package is.today.restaurants.instantviewing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link is.today.restaurants.instantviewing.InstantDownloadUtils}.
 */
public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements MembersInjector<InstantDownloadUtils>, Provider<InstantDownloadUtils> {
  /**
   * Dependency bindings, assigned only in attach and read in getDependencies and injectMembers.
   */
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<SignalFactory> _signalFactory;

  public InstantDownloadUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, false for a non-singleton
    // binding, and the class that requires it, so each get yields a fresh object.
    super("is.today.restaurants.instantviewing.InstantDownloadUtils", "members/is.today.restaurants.instantviewing.InstantDownloadUtils", false, InstantDownloadUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each request names InstantDownloadUtils as the requester, so the linker can say which class
    // needed a binding it cannot find.
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("is.today.restaurants.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", InstantDownloadUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", InstantDownloadUtils.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("is.today.restaurants.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", InstantDownloadUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into getBindings, because the object is
    // built with a no-argument constructor and gets its dependencies only through fields.
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public InstantDownloadUtils get() {
    // Construction and field injection are separate steps, so injectMembers can also fill an
    // instance created elsewhere.
    InstantDownloadUtils result = new InstantDownloadUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InstantDownloadUtils object) {
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._signalFactory = _signalFactory.get();
  }
}
