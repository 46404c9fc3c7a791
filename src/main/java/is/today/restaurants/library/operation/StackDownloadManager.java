/*
 * Keeps a stack of folio downloads so that only the newest active one runs. When a download
 * becomes active it is pushed on top and the previous head is paused; when the head finishes, the
 * next entry is resumed or started, and entries that cannot start are dropped. A single
 * notification with id 0 follows the head's progress on a 0–1000 scale, and for one marketplace a
 * progress broadcast is sent instead. Signal handlers attached by addSignalHandlers drive the
 * stack and the notification, while the activity lifecycle callbacks track the resumed activity so
 * that a finished or viewable folio is auto-opened only while a LibraryActivity is in front. The
 * deque doubles as the lock for the deque itself, the current activity and the most recent owner.
 */
package is.today.restaurants.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.library.model.Marketplace;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NotificationHelper;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * When a new download is monitored by this manager, the download in progress
 * is paused. When the top download finishes, the next download in the stack
 * is resumed or started.
 *
 * This implementation automatically shows and cancels the notification (in a Android Jelly Bean friendly manner).
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
    /**
     * These fields are filled by the application graph's inject call in the constructor, so the
     * constructor must run that call before anything else uses them.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    SettingsService _settingsService;
    /**
     * A fresh builder is created in monitor for each active download taken on. The done and
     * progress handlers then keep editing this same builder, so any field they set carries over
     * into later updates until monitor replaces it.
     */
    private Notification.Builder _notificationBuilder = null;
    /**
     * This holds the last progress value posted, in thousandths. It starts at -1 so that the first
     * sendNotification call, even one with 0, always differs and posts.
     */
    private int _notificationProgress = -1;
    /**
     * This is the folio the notification is currently about. informOfArchive and the paused branch
     * compare it by reference to decide whether to cancel notification 0.
     */
    private Folio _notificationFolio = null;
    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
    /**
     * The head is the running download: addFirst pushes a newly active download and poll pops a
     * finished one. Every access is made while holding this same object's monitor.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * This is the owner of the download most recently pushed on top, and it is the only folio
     * tryOpenFolio will open. It is cleared on every activity pause or resume and after an
     * auto-open.
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    private Activity _currentActivity = null;
    private Resources _resources;
    private Context _context;


    @Inject
    public StackDownloadManager(Context context)
    {
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        _context = context;
    }

    /**
     * Only pause and resume affect state; the other callbacks are empty because the interface
     * requires them.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing both fields under the deque lock means no auto-open can happen while no
        // activity is in front, and a download pushed earlier will not open later.
        synchronized (_downloadDeque)
        {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resetting the most recent owner here means a download pushed before an activity switch
        // is never auto-opened inside the newly resumed activity.
        synchronized (_downloadDeque)
        {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    /**
     * The folio opens only when all four checks pass: it is the most recently pushed owner, a
     * LibraryActivity is in front, the controller allows auto-open, and its state-changing
     * operation was started natively. Both the done handler and the change handler call this
     * method. Clearing the owner before opening means a folio that completes and also turns
     * viewable is opened once, not twice.
     */
    private void tryOpenFolio(Folio folio) {
        if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity){
            if (_folioOpenController.canAutoOpenFolio(folio)) {
                if (isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
                    _mostRecentlyDownloaded = null;
                    _folioOpenController.openFolio(folio);
                }
            }
        }
    }
    
    /**
     * This returns true only for a non-null operation whose non-null id starts with "Native-". For
     * example, "Native-7" gives true, while a null id gives false.
     */
    private boolean isOperationStartedFromNative(Operation<?> operation){
        return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
    }


    ////////////////////////////////////
    // Starting, stopping of downloads
    ////////////////////////////////////

    private boolean internalPause(BaseFolioDownload<?> folioDownload)
    {
        // A null argument is allowed, so callers can pass the result of peek on an empty deque and
        // get false back. Handlers are detached before pausing so the paused download no longer
        // advances the stack or updates the notification. The result is whatever pause reports.
        boolean paused = false;
        if (folioDownload != null)
        {
            folioDownload.trackPausedByAnotherDownload();
            removeSignalHandlers(folioDownload);
            paused = folioDownload.pause();
        }

        return paused;
    }

    private boolean internalStart(BaseFolioDownload<?> folioDownload)
    {
        // This returns true only if the download is actually running again: a paused one returns
        // resume's result, a cancelled one returns false, and any other one is started on the
        // shared executor. Handlers are attached first so that signals raised while starting
        // already reach them. They are detached again on failure so a dropped entry leaves no
        // handlers behind. A null argument returns false, and the draining loop in the done
        // handler relies on this to stop.
        boolean started = false;
        if (folioDownload != null)
        {
            addSignalHandlers(folioDownload);
            if (folioDownload.isPaused())
            {
                started = folioDownload.resume();
            }
            else if (folioDownload.isCancelled())
            {
                // A cancelled download does not count as started, so the draining loop in the
                // done handler drops it and moves on.
                started = false;
            }
            else
            {
                // If start throws DoubleStartException the download is not counted as started, so
                // the caller will drop it.
                try
                {
                    folioDownload.start(_executor);
                    started = true;
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }

            if (!started)
            {
                removeSignalHandlers(folioDownload);
            }
        }

        return started;
    }

    private void addSignalHandlers(BaseFolioDownload<?> downloadOperation)
    {
        // The same three handler instances serve every managed download, so adding and removing
        // them must stay paired to avoid double dispatch.
        downloadOperation.getWorkDoneSignal().add(_doneHandler);
        downloadOperation.getProgressSignal().add(_progressHandler);
        // add to PropertyChangedSignal of folio to listen for isViewable flag change
        ((Folio) downloadOperation.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload<?> downloadOperation)
    {
        downloadOperation.getWorkDoneSignal().remove(_doneHandler);
        downloadOperation.getProgressSignal().remove(_progressHandler);
        ((Folio) downloadOperation.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    /**
     * Downloads that are already done are ignored. Every other download gets the state-change
     * handler, even if it is not active yet, so that a later explicit start is noticed. Only an
     * active download pauses the current head, resets the notification and is pushed on top.
     */
    @Override
    public void monitor(final BaseFolioDownload<?> folioDownload)
    {
        if (!folioDownload.isDone())
        {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", folioDownload.getState(), folioDownload.getFolioName());
            folioDownload.getStateChangeSignal().add(_stateChangeHandler);
            if (folioDownload.isActive())
            {
                synchronized (_downloadDeque)
                {
                    internalPause(_downloadDeque.peek());
                    // Setup the initial progress notification
                    _notificationProgress = -1;
                    Folio folio = folioDownload.getFolio();
                    _notificationFolio = folio;
                    // A new builder is made here so that leftovers from an earlier download's
                    // completed notification, such as auto-cancel or a content intent, do not
                    // carry over.
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.notification_small);

                    // Progress is bytesDownloaded * 1000.0 / totalBytes; for example, 250 of 1000
                    // bytes gives 250, shown as 25%. The bar is indeterminate while the progress
                    // state comes before DOWNLOADING. If the total is zero, the double division
                    // gives NaN or infinity, and the int cast turns these into 0 or
                    // Integer.MAX_VALUE, which sendNotification then clamps.
                    sendNotification(folio, (int)(folioDownload.getProgress().getBytesDownloaded() * 1000.0 / folioDownload.getProgress().getTotalBytes()), folioDownload.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                    // From now on, we manage the downloads
                    _downloadDeque.addFirst(folioDownload);
                    addSignalHandlers(folioDownload);
                    // Marking this owner lets it be auto-opened once it completes or becomes
                    // viewable.
                    _mostRecentlyDownloaded = folioDownload.getOwner();
                }
            }
        }
    }
    
    @Override
    public void informOfArchive(Folio folio)
    {
        // If the current notification is about this folio, cancel it
        if (folio == _notificationFolio)
        {
            // Only notification id 0 is ever used, so cancelling it removes the one download
            // notification.
            _notificationHelper.managerCancel(0);
        }
    }
    
    @Override
    public void clearDownloadQueueExceptTop()
    {
        synchronized (_downloadDeque)
        {
            // Entries are removed from the tail until the deque is empty or head and tail are the
            // same element. For example, [A, B, C] loses C and then B, leaving A. Removed
            // downloads only lose their handlers; they are not paused or cancelled here.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
            {
                removeSignalHandlers(_downloadDeque.removeLast());
            }
        }
    }

    /**
     * This method synchronizes on the manager instance, not on the deque. A value equal to the
     * last one posted is skipped. For the broadcast marketplace no notification is built and
     * _notificationProgress is left unchanged. Otherwise the raw value is stored before being
     * clamped to 0–1000, so 1200 is stored but shown as 1000. build() is used on Jelly Bean and
     * later, and getNotification() on earlier versions.
     */
    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate)
    {
        if (progress != _notificationProgress)
        {
            if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
            {
                _notificationProgress = progress;
                progress = Math.min(1000, Math.max(0, progress));
                _notificationBuilder.setProgress(1000, progress, indeterminate);
                if (_notificationFolio != folio)
                {
                    _notificationFolio = folio;
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                }
                _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.ic_launcher));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                }
                else
                {
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                }
            }
            // The broadcast goes out for the operation of the folio the notification is about,
            // which may have just been updated above.
            sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progress);
        }
    }

    /**
     * This handler is attached to the folio of each managed download. For every isViewable change
     * in a batch, it attempts to auto-open the changed folio.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            for (PropertyChange<Folio> change : changes){
                if (change.getPropertyName().equals("isViewable")) {
                    Folio folio = change.getChangedObject();
                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
                    tryOpenFolio(folio);
                }
            }
        }
    };

    ////////////////////////////////////
    // Signal handlers
    ////////////////////////////////////
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        // When a download completes, the shared builder is turned into a dismissable "complete"
        // notification whose tap opens FolioActivity for that folio. Any other end state cancels
        // notification 0. The stack advances only if the finished operation is the head. The
        // auto-open attempt comes last, after the next download has been started.
        @Override
        @SuppressLint("NewApi")
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            OperationState state = operation.getState();
            Throwable throwable = operation.getThrowable();
            String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

            if (operation.getState().equals(OperationState.COMPLETED))
            {
                Folio folio = (Folio) (operation.getOwner());

                if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
                {
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());

                    _notificationBuilder.setSmallIcon(R.drawable.notification_icon);
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_complete));
                    _notificationBuilder.setProgress(0, 0, false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_complete));
                    // Because the request code is 0 and FLAG_UPDATE_CURRENT is set, the same
                    // pending intent is reused each time with its folioId extra replaced.
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    }
                    else
                    {
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }
                }
                sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000);
            }
            else
            {
                _notificationHelper.managerCancel(0);
                // The broadcast reports the last progress value that was posted, not a final
                // value.
                sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
            }

            if (throwable == null)
            {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }
            else
            {
                DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }

            synchronized (_downloadDeque)
            {
                // A download that ends while it is not the head stays in the deque until the
                // draining loop reaches it.
                if (operation.equals(_downloadDeque.peek()))
                {
                    BaseFolioDownload<?> finishedDownload = _downloadDeque.poll();
                    removeSignalHandlers(finishedDownload);
                    // Start the next item in the stack that can be started, dropping the ones that can't
                    while (!internalStart(_downloadDeque.peek()))
                    {
                        if (_downloadDeque.poll() == null)
                        {
                            // If peek returned null the deque is empty and poll also returns null,
                            // so the loop ends here. For example, [A, B cancelled, C paused] pops
                            // A, drops B, then resumes C and stops.
                            break;
                        }
                    }
                }
            }
            if (state.equals(OperationState.COMPLETED)) {
                Folio folio = (Folio) (operation.getOwner());
                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
    };

    /**
     * This handler keeps its own _lastProgress, separate from _notificationProgress, so repeated
     * signals with the same per-mille value cause no builder changes. A viewable folio switches
     * the notification to "open folio" text with a tap that opens it; any other folio gets the
     * downloading look restored. Content info is currentProgress / 10 using integer division, so
     * 537 shows "53%".
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        private int _lastProgress = -1;

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            FolioDownloadProgress progress = operation.getProgress();
            int currentProgress = (int)(progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
            if (currentProgress != _lastProgress)
            {
                _lastProgress = currentProgress;
                Folio folio = (Folio) operation.getOwner();
                if (folio != null && folio.isViewable()) {
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());

                    _notificationBuilder.setTicker(_resources.getString(R.string.noti_open_folio));
                    _notificationBuilder.setContentText(_resources.getString(R.string.noti_open_folio));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }else {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.notification_small);
                }
                _notificationBuilder.setContentInfo(currentProgress / 10 + "%");

                sendNotification(folio, currentProgress, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
            }
        }
    };

    /**
     * A done operation detaches this handler, which monitor added. An active operation that is not
     * the head was started explicitly: the head is paused, any existing entry is removed so the
     * download appears once, and the download is pushed on top. For example, [A, B] becomes [B, A]
     * when B is resumed. A paused operation whose folio owns the notification cancels notification
     * 0.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation)
        {
            if (operation.isDone())
            {
                operation.getStateChangeSignal().remove(_stateChangeHandler);
            }
            else
            {
                OperationState state = operation.getState();
                BaseFolioDownload<?> folioDownload = (BaseFolioDownload<?>) operation;
                String folioName = folioDownload.getFolioName();

                if (operation.isActive())
                {
                    synchronized (_downloadDeque)
                    {
                        BaseFolioDownload<?> currentDownload = _downloadDeque.peek();
                        if (operation.equals(_downloadDeque.peek()))
                        {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                        }
                        else
                        {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
                            internalPause(currentDownload);
                            if (_downloadDeque.contains(folioDownload))
                            {
                                _downloadDeque.remove(folioDownload);
                            }
                            _downloadDeque.addFirst(folioDownload);
                            addSignalHandlers(folioDownload);
                            _mostRecentlyDownloaded = operation.getOwner();
                        }
                    }
                }
                else if (operation.isPaused())
                {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                    if (_notificationFolio == operation.getOwner())
                    {
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast(folioDownload, _notificationProgress);
                    }
                }
            }
        }
    };

    /**
     * Nothing is sent for a null operation or for any other marketplace. Progress in thousandths
     * is sent divided by 10.0, so 537 becomes 53.7, together with the operation state's toString
     * and the folio's product id.
     */
    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progress)
    {
        if (operation != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            Folio folio = operation.getFolio();
            Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            intent.putExtra("productId", folio.getProductId());
            intent.putExtra("state", operation.getState().toString());
            intent.putExtra("progress", progress / 10.0);
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    }
}
