/*
 * Registers the providers of ApplicationModule with Dagger's object graph without reflection. The
 * constructor hands Dagger the members-injection keys, the classes needing static injection and
 * the module flags. getBindings then fills a key-to-binding map with one nested adapter per
 * provider method; each adapter keeps the module instance, and its get forwards to the matching
 * module method. The two adapters whose providers take arguments resolve those arguments in
 * attach, report them in getDependencies and read them in get, so linking must run before their
 * get is called. Adapters built with the singleton flag let the graph reuse the first instance.
 */
package is.today.restaurants;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.overlays.AnimatorSetFactory;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.BaseSectionDownload;
import is.today.restaurants.library.operation.DownloadManager;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.model.Subscription;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.signal.collection.SignalingArrayList;
import is.today.restaurants.signal.collection.SignalingHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter
    extends ModuleAdapter<ApplicationModule> {
  /**
   * Holds one key per class in the module's injects list, in the same order. The "members/" prefix
   * marks a members-injection key, as distinct from the plain type names used as provide keys in
   * getBindings. A class missing here cannot be handed to the graph's inject or get, and
   * ApplicationModule relies on its entries both to inject ApplicationOpenHelper and to look up
   * DistributionService and EntitlementService.
   */
  private static final String[] INJECTS = { "members/is.today.restaurants.utils.ActivityLifecycleService", "members/is.today.restaurants.utils.AlertUtils", "members/is.today.restaurants.analytics.AnalyticsAppStartCloseMonitor", "members/is.today.restaurants.jsapi.AnalyticsApi", "members/is.today.restaurants.analytics.AnalyticsFolioController", "members/is.today.restaurants.analytics.AnalyticsOverlayTrackingMonitor", "members/is.today.restaurants.persistence.ApplicationOpenHelper", "members/is.today.restaurants.model.Article", "members/is.today.restaurants.folioview.cache.ArticleCacheUtilities", "members/is.today.restaurants.folioview.controller.ArticleContentViewController", "members/is.today.restaurants.folioview.view.ArticleInfoView", "members/is.today.restaurants.library.operation.ArticleParse", "members/is.today.restaurants.folioview.controller.ArticleViewController", "members/is.today.restaurants.content.AssetView", "members/is.today.restaurants.auth.AuthenticationFragment", "members/is.today.restaurants.auth.AuthenticationHandler", "members/is.today.restaurants.auth.AuthenticationHandlerFactory", "members/is.today.restaurants.auth.AuthProgressDialogFactory", "members/is.today.restaurants.content.overlays.BackgroundAudioService", "members/is.today.restaurants.utils.concurrent.BackgroundExecutor", "members/is.today.restaurants.image.BitmapFactory", "members/is.today.restaurants.image.BitmapPool", "members/is.today.restaurants.utils.BitmapUtils", "members/is.today.restaurants.content.overlays.ButtonOverlayView", "members/is.today.restaurants.configuration.SettingsService", "members/is.today.restaurants.utils.ConnectivityBroadcastReceiver", "members/is.today.restaurants.content.ContentFactory", "members/is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory", "members/is.today.restaurants.folioview.model.ContentViewModel", "members/is.today.restaurants.library.CoverGridView", "members/is.today.restaurants.library.CoverView", "members/is.today.restaurants.content.overlays.CrossfadeOverlayView", "members/is.today.restaurants.content.CrossfadeView", "members/is.today.restaurants.content.overlays.CustomVideoControls", "members/is.today.restaurants.content.overlays.CustomVideoView", "members/is.today.restaurants.jsapi.DeviceApi", "members/is.today.restaurants.jsapi.ConfigurationApi", "members/is.today.restaurants.utils.DeviceUtils", "members/is.today.restaurants.jsapi.DialogApi", "members/is.today.restaurants.entitlement.DirectEntitlementParser", "members/is.today.restaurants.entitlement.DirectEntitlementService", "members/is.today.restaurants.distribution.DistributionService", "members/is.today.restaurants.webview.DpsAbstractWebView", "members/is.today.restaurants.webview.DpsWebViewClient", "members/is.today.restaurants.webview.DpsWebViewGestureListener", "members/is.today.restaurants.webview.DpsWebViewJavascriptInterface", "members/is.today.restaurants.library.EntitlementBannerView", "members/is.today.restaurants.entitlement.EntitlementService", "members/is.today.restaurants.entitlement.EntitlementXmlParser", "members/is.today.restaurants.utils.ExternalIntentHandler", "members/is.today.restaurants.utils.FileUtils", "members/is.today.restaurants.model.Folio", "members/is.today.restaurants.folioview.FolioActivity", "members/is.today.restaurants.library.operation.FolioArchive", "members/is.today.restaurants.utils.FolioDescriptorUtils", "members/is.today.restaurants.model.FolioFactory", "members/is.today.restaurants.jsapi.FolioDataApi", "members/is.today.restaurants.library.operation.FolioDownload", "members/is.today.restaurants.library.FolioOpenController", "members/is.today.restaurants.library.operation.FolioParse", "members/is.today.restaurants.library.preview.FolioPreviewProvider", "members/is.today.restaurants.library.preview.FolioPreviewProviderDependencyFactory", "members/is.today.restaurants.library.operation.FolioPurchase", "members/is.today.restaurants.library.operation.FolioUpdate", "members/is.today.restaurants.folioview.controller.FolioViewController", "members/is.today.restaurants.folioview.model.FolioViewModel", "members/is.today.restaurants.folioview.controller.FolioViewUtils", "members/is.today.restaurants.foliomodel.parser.FolioXmlReader", "members/is.today.restaurants.library.operation.GetFolioInfo", "members/is.today.restaurants.content.overlays.FullscreenVideoActivity", "members/is.today.restaurants.HtmlLibraryFragment", "members/is.today.restaurants.library.HtmlLibraryView", "members/is.today.restaurants.content.HtmlAssetView", "members/is.today.restaurants.net.HttpUrlConnectionFactory", "members/is.today.restaurants.utils.HttpUtils", "members/is.today.restaurants.content.overlays.ImageOverlayView", "members/is.today.restaurants.content.overlays.ImagePanOverlayView", "members/is.today.restaurants.content.overlays.ImageSequenceOverlayView", "members/is.today.restaurants.webview.JavascriptEventToViewerGesture", "members/is.today.restaurants.jsapi.JsApiMediator", "members/is.today.restaurants.utils.JsonUtils", "members/is.today.restaurants.LibraryActivity", "members/is.today.restaurants.jsapi.LibraryApi", "members/is.today.restaurants.jsapi.LibraryApiMediator", "members/is.today.restaurants.library.model.LibraryModel", "members/is.today.restaurants.library.operation.LibraryUpdate", "members/is.today.restaurants.library.model.LibraryViewModel", "members/is.today.restaurants.library.operation.LoadPreview", "members/is.today.restaurants.logging.LoggingService", "members/is.today.restaurants.content.MediaPlaybackManager", "members/is.today.restaurants.utils.MediaUtils", "members/is.today.restaurants.content.MemoryManager", "members/is.today.restaurants.persistence.ModelObjectCache", "members/is.today.restaurants.content.overlays.MultiStateOverlayView", "members/is.today.restaurants.NativeLibraryFragment", "members/is.today.restaurants.folioview.controller.NavigationController", "members/is.today.restaurants.utils.NetworkUtils", "members/is.today.restaurants.utils.NotificationHelper", "members/is.today.restaurants.analytics.OmnitureTracker", "members/is.today.restaurants.library.operation.OperationFactory", "members/is.today.restaurants.library.operation.OperationManager", "members/is.today.restaurants.model.OtherFolioPart", "members/is.today.restaurants.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/is.today.restaurants.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/is.today.restaurants.content.overlays.binding.OverlayBindingActionService", "members/is.today.restaurants.analytics.overlays.OverlayStartTracker", "members/is.today.restaurants.analytics.overlays.OverlayTracker", "members/is.today.restaurants.library.operation.PartDownload", "members/is.today.restaurants.pdf.PdfManager", "members/is.today.restaurants.persistence.PersistenceManager", "members/is.today.restaurants.library.operation.PersistenceUtils", "members/is.today.restaurants.library.PreviewCachingStrategyFactory", "members/is.today.restaurants.utils.PreferencesService", "members/is.today.restaurants.purchasing.PurchasingServiceFactory", "members/is.today.restaurants.jsapi.ReadingApi", "members/is.today.restaurants.jsapi.ReadingApiMediator", "members/is.today.restaurants.library.operation.RegisterReceipt", "members/is.today.restaurants.content.RendererFactory", "members/is.today.restaurants.utils.RenditionUtils", "members/is.today.restaurants.content.overlays.ScrollableFrameOverlayView", "members/is.today.restaurants.utils.factories.ScrollerFactory", "members/is.today.restaurants.folioview.view.ScrollView2D", "members/is.today.restaurants.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/is.today.restaurants.model.Section", "members/is.today.restaurants.library.operation.SectionDownload", "members/is.today.restaurants.library.operation.SectionUpdate", "members/is.today.restaurants.library.settings.SettingsActivity", "members/is.today.restaurants.jsapi.SettingsApi", "members/is.today.restaurants.library.settings.SettingsFragment", "members/is.today.restaurants.utils.SharedPreferencesFactory", "members/is.today.restaurants.signal.SignalFactory", "members/is.today.restaurants.library.operation.SignIn", "members/is.today.restaurants.library.operation.SignOut", "members/is.today.restaurants.webview.InAppBrowserFragment", "members/is.today.restaurants.instantviewing.InstantDownloadUtils", "members/is.today.restaurants.instantviewing.InstantViewingUtils", "members/is.today.restaurants.content.overlays.SlideshowAnimator", "members/is.today.restaurants.library.operation.StackDownloadManager", "members/is.today.restaurants.utils.factories.StreamFactory", "members/is.today.restaurants.model.Subscription", "members/is.today.restaurants.library.operation.Subscribe", "members/is.today.restaurants.jsapi.TransactionApi", "members/is.today.restaurants.utils.concurrent.ThreadUtils", "members/is.today.restaurants.folioview.toc.TocListAdapter", "members/is.today.restaurants.folioview.toc.TocListView", "members/is.today.restaurants.folioview.toc.TocListItemView", "members/is.today.restaurants.analytics.TrackerService", "members/is.today.restaurants.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/is.today.restaurants.persistence.UpgradeHelper", "members/is.today.restaurants.analytics.overlays.VideoOverlayTracker", "members/is.today.restaurants.content.overlays.VideoOverlayView", "members/is.today.restaurants.folioview.model.VideoOverlayViewModel", "members/is.today.restaurants.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/is.today.restaurants.utils.factories.ViewFactory", "members/is.today.restaurants.library.operation.ViewFolio", "members/is.today.restaurants.content.overlays.web.WebOverlayView", "members/is.today.restaurants.WebViewActivity", "members/is.today.restaurants.web.WebViewUtils" };
  /**
   * Lists the classes whose static fields the graph fills, mirroring the module's staticInjections
   * list; ARApp is the only entry outside this application's own packages.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Stays empty because the module includes no other modules, so the bindings this adapter
   * contributes are exactly those put in getBindings.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // The arguments, in order, are the injectable keys and the static injections. They are
    // followed by overrides false, so these bindings do not replace others with the same key, and
    // the empty includes. Last come complete true, so dependencies must resolve inside the graph,
    // and library true, so bindings nobody uses are not reported.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * The graph calls this when it must build the module itself. It uses the no-argument
   * constructor, which leaves the application unset, so providers that read it depend on an
   * instance built with the application.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Keys are fully qualified type names: the same strings the adapters pass as provide keys and
   * that other bindings request from the Linker. Putting a key twice would keep only the later
   * binding. Every adapter captures the inherited module field as it stands when this runs.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    // Application, MainApplication and Context get three separate keys, although their providers
    // return the same object.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("is.today.restaurants.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding the graph type itself lets injected classes receive the graph as a dependency.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("is.today.restaurants.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    // Requests for the DownloadManager type are served by the module's provider, which returns a
    // StackDownloadManager, so that implementation is what every requester gets.
    map.put("is.today.restaurants.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("is.today.restaurants.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("is.today.restaurants.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    // The executor is bound by the java.util.concurrent type name, so any class asking for a
    // ScheduledExecutorService receives the module's pool.
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * Non-singleton binding for Application with no dependencies, so it overrides neither attach nor
   * getDependencies; get simply asks the module each time.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Passes the provide key, no members key, singleton false and the provider's name as the
      // source shown in error messages. Because the singleton flag is false, every request calls
      // get and so the module method.
      super("android.app.Application", null, false, "is.today.restaurants.ApplicationModule.provideApplication()");
      this.module = module;
      // Marks the binding as part of a library module, so the graph does not flag it when nothing
      // requests it.
      setLibrary(true);
    }

    @Override public Application get() {
      // Returns whatever the module holds, so with a module built by newModule this is null.
      return module.provideApplication();
    }
  }

  /**
   * Same shape as the Application adapter, but typed as the concrete MainApplication so callers
   * can use its own methods such as getApplicationGraph without a cast.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      super("is.today.restaurants.MainApplication", null, false, "is.today.restaurants.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Serves Context requests, including the one the ApplicationOpenHelper adapter makes in attach;
   * the object returned is the module's application.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "is.today.restaurants.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Exposes the application's object graph as a binding. Since it is not a singleton, each get
   * asks the application again rather than keeping a copy.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", null, false, "is.today.restaurants.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * Non-singleton binding, so Resources are fetched from the application on each request rather
   * than cached.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", null, false, "is.today.restaurants.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Singleton binding for the database helper, and one of the two adapters with a dependency: the
   * Context binding found in attach is resolved and passed to the provider in get.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Null until attach runs, so get called before linking would throw a NullPointerException.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // The true third argument makes this a singleton binding, so the module opens and injects
      // the helper once per graph and all requesters share it.
      super("is.today.restaurants.persistence.ApplicationOpenHelper", null, true, "is.today.restaurants.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      // Asks the linker for the Context binding, naming ApplicationModule as the requester in
      // error messages; the binding returned may itself still be linked later.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports Context as a provision dependency so the graph links and validates it together
      // with this binding. The members-injection set stays untouched because the helper's members
      // are injected inside the provider.
      getBindings.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Resolves the context at call time and hands it to the module, which registers, opens and
      // injects the helper.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Singleton binding without dependencies; its single get builds the StackDownloadManager that
   * the module returns for this type.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag true, so the download manager created on first request is the one every
      // later request receives.
      super("is.today.restaurants.library.operation.DownloadManager", null, true, "is.today.restaurants.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * Singleton binding for the animator factory; the module constructs it with no arguments.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("is.today.restaurants.content.overlays.AnimatorSetFactory", null, true, "is.today.restaurants.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Singleton binding for the platform connectivity manager.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag true, so the system service lookup in the module runs once and the same
      // manager is shared.
      super("android.net.ConnectivityManager", null, true, "is.today.restaurants.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Singleton binding whose provider needs SettingsService. attach resolves it, getDependencies
   * reports it and get passes its current instance to the module, which chooses the concrete
   * provider from it.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Null until attach runs; get depends on it being linked.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("is.today.restaurants.auth.AuthenticationProvider", null, true, "is.today.restaurants.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      // SettingsService has no provider in this module's map, so the linker must supply its
      // binding from elsewhere in the graph.
      settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring the dependency lets graph validation fail early if SettingsService cannot be
      // bound.
      getBindings.add(settingsService);
    }

    @Override public AuthenticationProvider get() {
      // The settings instance is read at the moment of the first request, and the singleton scope
      // fixes the resulting choice of provider.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * Singleton flag true, so the module's loader configuration, which initializes a process-wide
   * instance, runs only once per graph.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "is.today.restaurants.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ImageLoader get() {
      return module.provideImageLoader();
    }
  }

  /**
   * Singleton binding for the scheduled thread pool.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton flag true, so every requester shares one pool rather than each creating its own
      // threads.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "is.today.restaurants.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ScheduledExecutorService get() {
      // The first call creates the pool; later calls receive the cached instance from the
      // singleton binding.
      return module.provideScheduledExecutor();
    }
  }
}
