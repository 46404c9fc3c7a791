/*
 * Defines the application-wide Dagger module: it names the classes the graph may inject members
 * into or statically inject, and supplies the bindings they depend on. Plain accessors return the
 * application held by the module, or values read from it. The singleton providers build shared
 * services once: the database helper, the download manager, an animator factory, the connectivity
 * manager, an authentication provider chosen by a setting, a configured image loader and a
 * scheduled thread pool. Several providers call back into the application's object graph, so the
 * module must be created with the application, and that graph must exist before those providers
 * run.
 */
package is.today.restaurants;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import is.today.restaurants.analytics.AnalyticsAppStartCloseMonitor;
import is.today.restaurants.analytics.AnalyticsFolioController;
import is.today.restaurants.analytics.AnalyticsOverlayTrackingMonitor;
import is.today.restaurants.analytics.OmnitureTracker;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.analytics.TrackerServiceUtils;
import is.today.restaurants.analytics.overlays.OverlayStartTracker;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.analytics.overlays.VideoOverlayTracker;
import is.today.restaurants.auth.AuthProgressDialogFactory;
import is.today.restaurants.auth.AuthenticationFragment;
import is.today.restaurants.auth.AuthenticationHandler;
import is.today.restaurants.auth.AuthenticationHandlerFactory;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.AssetView;
import is.today.restaurants.content.ContentFactory;
import is.today.restaurants.content.CrossfadeView;
import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory;
import is.today.restaurants.content.overlays.AnimatorSetFactory;
import is.today.restaurants.content.overlays.BackgroundAudioService;
import is.today.restaurants.content.overlays.ButtonOverlayView;
import is.today.restaurants.content.overlays.CrossfadeOverlayView;
import is.today.restaurants.content.overlays.CustomVideoControls;
import is.today.restaurants.content.overlays.CustomVideoView;
import is.today.restaurants.content.overlays.FullscreenVideoActivity;
import is.today.restaurants.content.overlays.ImageOverlayView;
import is.today.restaurants.content.overlays.ImagePanOverlayView;
import is.today.restaurants.content.overlays.ImageSequenceOverlayView;
import is.today.restaurants.content.overlays.MultiStateOverlayView;
import is.today.restaurants.content.overlays.ScrollableFrameOverlayView;
import is.today.restaurants.content.overlays.SlideshowAnimator;
import is.today.restaurants.content.overlays.VideoOverlayView;
import is.today.restaurants.content.overlays.binding.OverlayActionTasks;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.entitlement.DirectEntitlementParser;
import is.today.restaurants.entitlement.DirectEntitlementService;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.entitlement.EntitlementXmlParser;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.cache.ArticleCacheUtilities;
import is.today.restaurants.folioview.controller.ArticleContentViewController;
import is.today.restaurants.folioview.controller.ArticleViewController;
import is.today.restaurants.folioview.controller.FolioViewController;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.controller.ViewControllerFactory;
import is.today.restaurants.folioview.model.ContentViewModel;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.model.VideoOverlayViewModel;
import is.today.restaurants.folioview.toc.TocListAdapter;
import is.today.restaurants.folioview.toc.TocListItemView;
import is.today.restaurants.folioview.toc.TocListView;
import is.today.restaurants.folioview.view.ArticleInfoView;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.BitmapPool;
import is.today.restaurants.instantviewing.InstantDownloadUtils;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.jsapi.AnalyticsApi;
import is.today.restaurants.jsapi.ConfigurationApi;
import is.today.restaurants.jsapi.DeviceApi;
import is.today.restaurants.jsapi.DialogApi;
import is.today.restaurants.jsapi.FolioDataApi;
import is.today.restaurants.jsapi.JsApiMediator;
import is.today.restaurants.jsapi.LibraryApi;
import is.today.restaurants.jsapi.LibraryApiMediator;
import is.today.restaurants.jsapi.ReadingApi;
import is.today.restaurants.jsapi.ReadingApiMediator;
import is.today.restaurants.jsapi.SettingsApi;
import is.today.restaurants.jsapi.TransactionApi;
import is.today.restaurants.library.CoverGridView;
import is.today.restaurants.library.CoverView;
import is.today.restaurants.library.EntitlementBannerView;
import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.library.HtmlLibraryView;
import is.today.restaurants.library.PreviewCachingStrategyFactory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.model.LibraryViewModel;
import is.today.restaurants.library.operation.ArticleParse;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.BaseSectionDownload;
import is.today.restaurants.library.operation.DownloadManager;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioParse;
import is.today.restaurants.library.operation.FolioPurchase;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.GetFolioInfo;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.LoadPreview;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.library.operation.PartDownload;
import is.today.restaurants.library.operation.PersistenceUtils;
import is.today.restaurants.library.operation.RegisterReceipt;
import is.today.restaurants.library.operation.SectionDownload;
import is.today.restaurants.library.operation.SectionUpdate;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.library.operation.SignOut;
import is.today.restaurants.library.operation.StackDownloadManager;
import is.today.restaurants.library.operation.Subscribe;
import is.today.restaurants.library.operation.ViewFolio;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.library.preview.FolioPreviewProviderDependencyFactory;
import is.today.restaurants.library.settings.SettingsActivity;
import is.today.restaurants.library.settings.SettingsFragment;
import is.today.restaurants.logging.LoggingService;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.model.Subscription;
import is.today.restaurants.net.HttpUrlConnectionFactory;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.persistence.UpgradeHelper;
import is.today.restaurants.placeholder.SdcardBrowserActivity;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.signal.collection.SignalingArrayList;
import is.today.restaurants.signal.collection.SignalingHashMap;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.ConnectivityBroadcastReceiver;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.FolioDescriptorUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.JsonUtils;
import is.today.restaurants.utils.MediaUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.NotificationHelper;
import is.today.restaurants.utils.PreferencesService;
import is.today.restaurants.utils.RenditionUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ScrollerFactory;
import is.today.restaurants.utils.factories.StreamFactory;
import is.today.restaurants.utils.factories.ViewFactory;
import is.today.restaurants.web.WebViewUtils;
import is.today.restaurants.webview.DpsAbstractWebView;
import is.today.restaurants.webview.DpsWebViewClient;
import is.today.restaurants.webview.DpsWebViewGestureListener;
import is.today.restaurants.webview.DpsWebViewJavascriptInterface;
import is.today.restaurants.webview.InAppBrowserFragment;
import is.today.restaurants.webview.JavascriptEventToViewerGesture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * library true lets the module offer bindings that no listed class uses without failing
 * validation, while complete keeps its default, so dependencies of the listed classes must be
 * resolvable. The injects list names the entry points accepted by the graph's inject and get,
 * including ApplicationOpenHelper, DistributionService and EntitlementService, which providers
 * below depend on. staticInjections names the classes whose static fields are filled when the
 * graph injects statics.
 */
@dagger.Module(
        library = true,
        injects = {
                ActivityLifecycleService.class,
                AlertUtils.class,
                AnalyticsAppStartCloseMonitor.class,
                AnalyticsApi.class,
                AnalyticsFolioController.class,
                AnalyticsOverlayTrackingMonitor.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleCacheUtilities.class,
                ArticleContentViewController.class,
                ArticleInfoView.class,
                ArticleParse.class,
                ArticleViewController.class,
                AssetView.class,
                AuthenticationFragment.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                ButtonOverlayView.class,
                SettingsService.class,
                ConnectivityBroadcastReceiver.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                ContentViewModel.class,
                CoverGridView.class,
                CoverView.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DeviceApi.class,
                ConfigurationApi.class,
                DeviceUtils.class,
                DialogApi.class,
                DirectEntitlementParser.class,
                DirectEntitlementService.class,
                DistributionService.class,
                DpsAbstractWebView.class,
                DpsWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                EntitlementBannerView.class,
                EntitlementService.class,
                EntitlementXmlParser.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                Folio.class,
                FolioActivity.class,
                FolioArchive.class,
                FolioDescriptorUtils.class,
                FolioFactory.class,
                FolioDataApi.class,
                FolioDownload.class,
                FolioOpenController.class,
                FolioParse.class,
                FolioPreviewProvider.class,
                FolioPreviewProviderDependencyFactory.class,
                FolioPurchase.class,
                FolioUpdate.class,
                FolioViewController.class,
                FolioViewModel.class,
                FolioViewUtils.class,
                FolioXmlReader.class,
                GetFolioInfo.class,
                FullscreenVideoActivity.class,
                HtmlLibraryFragment.class,
                HtmlLibraryView.class,
                HtmlAssetView.class,
                HttpUrlConnectionFactory.class,
                HttpUtils.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                JavascriptEventToViewerGesture.class,
                JsApiMediator.class,
                JsonUtils.class,
                LibraryActivity.class,
                LibraryApi.class,
                LibraryApiMediator.class,
                LibraryModel.class,
                LibraryUpdate.class,
                LibraryViewModel.class,
                LoadPreview.class,
                LoggingService.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeLibraryFragment.class,
                NavigationController.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OmnitureTracker.class,
                OperationFactory.class,
                OperationManager.class,
                OtherFolioPart.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayStartTracker.class,
                OverlayTracker.class,
                PartDownload.class,
                PdfManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PreviewCachingStrategyFactory.class,
                PreferencesService.class,
                PurchasingServiceFactory.class,
                ReadingApi.class,
                ReadingApiMediator.class,
                RegisterReceipt.class,
                RendererFactory.class,
                RenditionUtils.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserActivity.class,
                ViewerSdkService.SdkBinder.class,
                Section.class,
                SectionDownload.class,
                SectionUpdate.class,
                SettingsActivity.class,
                SettingsApi.class,
                SettingsFragment.class,
                SharedPreferencesFactory.class,
                SignalFactory.class,
                SignIn.class,
                SignOut.class,
                InAppBrowserFragment.class,
                InstantDownloadUtils.class,
                InstantViewingUtils.class,
                SlideshowAnimator.class,
                StackDownloadManager.class,
                StreamFactory.class,
                Subscription.class,
                Subscribe.class,
                TransactionApi.class,
                ThreadUtils.class,
                TocListAdapter.class,
                TocListView.class,
                TocListItemView.class,
                TrackerService.class,
                TrackerServiceUtils.class,
                UpgradeHelper.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewerSdkService.class,
                ViewFactory.class,
                ViewFolio.class,
                WebOverlayView.class,
                WebViewActivity.class,
                WebViewUtils.class
        },
        staticInjections = {
                BitmapFactory.class,
                FolioViewUtils.class,
                BaseFolioDownload.class,
                BaseSectionDownload.class,
                FolioArchive.class,
                Article.class,
                Folio.class,
                OtherFolioPart.class,
                Section.class,
                SignalingHashMap.class,
                SignalingArrayList.class,
                Subscription.class,
                ARApp.class,
        }
)
public class ApplicationModule {

    // The application behind most bindings; only the one-argument constructor sets it, and no code
    // here reassigns it.
    private MainApplication _app;

    // The constructor to use when building the graph, so that _app is available to every provider
    // that reads it.
    public ApplicationModule(MainApplication app) {
        _app = app;
    }

    // Leaves _app null. With it, provideApplication, provideMainApplication and provideContext
    // return null, and providers that call methods on _app throw a NullPointerException.
    public ApplicationModule() {
    }

    @Provides
    Application provideApplication() {
        // These three providers are not singletons, yet they hand out one instance, since each
        // returns _app.
        return _app;
    }

    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    @Provides
    Context provideContext() {
        // Context requests, including the one for the database helper, receive the application
        // rather than any activity context.
        return _app;
    }

    @Provides
    ObjectGraph provideGraph() {
        // Returns the graph the application reports, letting injected classes make further lookups
        // or injections at run time.
        return _app.getApplicationGraph();
    }

    @Provides
    Resources provideResources() {
        // Read from the application on each request, as this provider is not a singleton.
        return _app.getResources();
    }

    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Registers the helper class with ORMLite globally before asking for an instance, so later
        // ORMLite lookups made without a class argument also resolve to ApplicationOpenHelper.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);

        // ORMLite keeps one shared helper and counts its users. This call takes one use, and the
        // Singleton scope means the graph makes that call only once.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // ORMLite, not Dagger, constructs the helper, so its injected members are filled here.
        // This works only because ApplicationOpenHelper is in the injects list, and only if the
        // application's graph already exists when the helper is first requested.
        _app.getApplicationGraph().inject(helper);
        return helper;
    }

    @Provides
    @Singleton
    DownloadManager provideDownloadManager() {
        // Binds StackDownloadManager as the one DownloadManager of the graph, built with the
        // application.
        return new StackDownloadManager(_app);
    }

    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Created with no arguments; the Singleton scope makes every requester share this one
        // factory.
        return new AnimatorSetFactory();
    }

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Reads the static application context rather than _app, so this provider does not touch
        // the module's field. The cast is needed because getSystemService returns Object.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService) {
        // The SettingsService flag picks the implementation: true returns the graph's
        // DistributionService, false its EntitlementService. Because of the Singleton scope, the
        // choice is made on the first request, and a later change to the setting does not switch
        // the provider for this graph. Both classes appear in injects, which the graph's get
        // requires.
        return settingsService.isAdobeContentViewer() ? _app.getApplicationGraph().get(DistributionService.class) : _app.getApplicationGraph().get(EntitlementService.class);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader()
    {
        // The static application context, not _app, feeds both the loader configuration and the
        // cache directory lookup.
        Context context = MainApplication.getAppContext();
        // Images are cached on disc but not in memory, so decoded bitmaps are not held in the
        // loader's memory cache between displays.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .build();

        // Loader threads run at Thread.NORM_PRIORITY - 2, which is 5 - 2 = 3, below normal so
        // image work yields to other threads. The disc cache has no size limit and lives in this
        // application's own cache directory. Queued tasks run last in, first out, so the most
        // recently requested image loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(defaultOptions)
                .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator() {
                    @Override // The base class doesn't strip query elements from the URL so we do it ourselves.
                    public String generate(String imageUri) {
                        // For example, img/a.png?v=2 and img/a.png?v=3 both cut down to img/a.png,
                        // so they share one cache file. A URI without a question mark gives -1
                        // here and is hashed unchanged.
                        int queryStart = imageUri.indexOf("?");
                        if (queryStart >= 0) {
                            imageUri = imageUri.substring(0, queryStart); // Cut everything after and including "?".
                        }
                        // The parent's MD5 naming turns the trimmed URI into the cache file name.
                        return super.generate(imageUri);
                    }
            }))
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();

        // Configures the process-wide loader instance; the Singleton scope keeps this graph from
        // running the configuration a second time.
        ImageLoader.getInstance().init(config);
        // Returns that same process-wide instance, so code calling ImageLoader.getInstance
        // directly also sees the configuration set above.
        return ImageLoader.getInstance();
    }

    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Keeps six core threads, created by the ThreadUtils named thread factory given the string
        // ScheduledExecutor. Tasks beyond six wait in the pool's queue, and because the binding is
        // a singleton, all scheduled work in the graph shares these threads.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
}
