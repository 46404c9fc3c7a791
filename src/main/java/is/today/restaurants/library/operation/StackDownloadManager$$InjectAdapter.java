package is.today.restaurants.library.operation;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.utils.NotificationHelper;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StackDownloadManager>} implementation which satisfies
 * JSR-330 injection requirements for StackDownloadManager and handles injection of
 * any {@code @Inject}-annotated constructors, fields, or methods of its
 * superclass(es).
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager>
    implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  /**
   * Dependencies are resolved by class-name key in attach() before get() or injectMembers() run.
   */
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FolioOpenController> folioOpenController;
  private Binding<NotificationHelper> notificationHelper;
  private Binding<FolioPreviewProvider> folioPreviewProvider;
  private Binding<SettingsService> settingsService;
  private Binding<Context> context;

  public StackDownloadManager$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag of false, and the class
    // requiring the binding.
    super("is.today.restaurants.library.operation.StackDownloadManager", "members/is.today.restaurants.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", StackDownloadManager.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("is.today.restaurants.library.FolioOpenController", StackDownloadManager.class);
    notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("is.today.restaurants.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("is.today.restaurants.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", StackDownloadManager.class);
    context = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
  }

  /**
   * Used internally to retrieve a list of {@code Binding} objects for all
   * dependencies of this {@code Binding}.  This method is called after all
   * Binding's have been successfully retrieved by {@link #attach(Linker)}.
   *
   * @param getBindings A set in which to place all dependencies of this
   *        binding.
   * @param injectMembersBindings A set in which to place all injectable members
   *        of the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field dependencies are registered as members-injection bindings.
    injectMembersBindings.add(bitmapFactory);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(folioOpenController);
    injectMembersBindings.add(notificationHelper);
    injectMembersBindings.add(folioPreviewProvider);
    injectMembersBindings.add(settingsService);
    // Context is the only constructor dependency, so it is the only entry in getBindings.
    getBindings.add(context);
  }

  /**
   * Returns the fully-injected instance of StackDownloadManager.
   */
  @Override
  public StackDownloadManager get() {
    // The constructor injects itself through the graph, then injectMembers assigns the same fields
    // again from these bindings.
    StackDownloadManager result = new StackDownloadManager(context.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects members for {@code object} and it's parent classes that have been
   * annotated with @Inject.  This method is called after all "normal"
   * injectable objects (created using @Inject-annotated constructors) have
   * been injected and can be used in the initialization of non-injectable
   * objects.
   */
  @Override
  public void injectMembers(StackDownloadManager object) {
    // Assigns every @Inject field except the constructor-provided Context, which the manager
    // stores itself.
    object._executor = executor.get();
    object._folioOpenController = folioOpenController.get();
    object._notificationHelper = notificationHelper.get();
    object._folioPreviewProvider = folioPreviewProvider.get();
    object._bitmapFactory = bitmapFactory.get();
    object._settingsService = settingsService.get();
  }
}
