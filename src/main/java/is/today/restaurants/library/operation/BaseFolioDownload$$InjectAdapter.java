/*
 * Injects the dependencies of a BaseFolioDownload instance from a Dagger object graph. During
 * linking, attach asks the Linker for one binding per injectable field, plus a members binding for
 * the Operation superclass. getDependencies reports all of these bindings, so the graph links them
 * before this adapter is used. injectMembers then takes a value from each binding and assigns it
 * to the matching package-visible field, and finally lets the superclass binding fill Operation's
 * own members. attach must run before injectMembers, because every binding field stays null until
 * then.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.instantviewing.InstantDownloadUtils;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.NotificationHelper;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

/**
 * Acts only as a members injector for BaseFolioDownload. The provide key passed to the constructor
 * is null, so this binding never constructs instances; it only fills fields of an object that
 * already exists.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload>
{
    private Binding<PersistenceUtils> _persistenceUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<DownloadManager> _downloadManager;
    private Binding<DistributionService> _distributionService;
    private Binding<NotificationHelper> _notificationHelper;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<TrackerService> _trackerService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<AlertUtils> _alertUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<InstantDownloadUtils> _instantDownloadUtils;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    /**
     * Members binding for Operation, used so the superclass's own injected fields are filled as
     * well.
     */
    private Binding<Operation> supertype;

    public BaseFolioDownload$$InjectAdapter()
    {
        // Passes a null provide key, a "members/" key for this class and a non-singleton flag, and
        // names BaseFolioDownload as the class that requires these bindings.
        super(null, "members/is.today.restaurants.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Every key string must match the fully qualified name of the field's type exactly, or the
        // linker cannot resolve the binding. The casts are unchecked, so a mismatch would only
        // surface later, when the value is assigned.
        _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("is.today.restaurants.library.operation.PersistenceUtils", BaseFolioDownload.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("is.today.restaurants.library.operation.OperationFactory", BaseFolioDownload.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("is.today.restaurants.library.operation.DownloadManager", BaseFolioDownload.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("is.today.restaurants.distribution.DistributionService", BaseFolioDownload.class);
        _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("is.today.restaurants.utils.NotificationHelper", BaseFolioDownload.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", BaseFolioDownload.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", BaseFolioDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", BaseFolioDownload.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("is.today.restaurants.utils.AlertUtils", BaseFolioDownload.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", BaseFolioDownload.class);
        _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("is.today.restaurants.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", BaseFolioDownload.class);
        _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("is.today.restaurants.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", BaseFolioDownload.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("is.today.restaurants.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("is.today.restaurants.library.preview.FolioPreviewProvider", BaseFolioDownload.class);

        // The "members/" prefix requests Operation's members injector rather than a provider. The
        // false argument lets Operation link even if it has no injectable members of its own.
        supertype = (Binding<Operation>) linker.requestBinding("members/" + Operation.class.getName(), BaseFolioDownload.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding is added to injectMembersBindings and none to getBindings, because this
        // adapter only sets fields and never calls a constructor.
        injectMembersBindings.add(_persistenceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_notificationHelper);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_instantViewingUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_instantDownloadUtils);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_folioPreviewProvider);

        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BaseFolioDownload object)
    {
        // Each get() returns an instance according to that binding's own scope, so singletons are
        // shared across downloads.
        object._persistenceUtils = _persistenceUtils.get();
        object._operationFactory = _operationFactory.get();
        object._downloadManager = _downloadManager.get();
        object._distributionService = _distributionService.get();
        object._notificationHelper = _notificationHelper.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._trackerService = _trackerService.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._alertUtils = _alertUtils.get();
        object._fileUtils = _fileUtils.get();
        object._instantViewingUtils = _instantViewingUtils.get();
        object._settingsService = _settingsService.get();
        object._instantDownloadUtils = _instantDownloadUtils.get();
        object._streamFactory = _streamFactory.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._folioPreviewProvider = _folioPreviewProvider.get();
        // Superclass members are injected last, after all of BaseFolioDownload's own fields are
        // set.
        supertype.injectMembers(object);
    }
}
