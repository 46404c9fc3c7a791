/*
 * Runs the folio viewer screen. onCreate resolves the folio either from the library by id or by
 * parsing a manifest found under a directory URI in the intent extras. It applies the folio's
 * allowed orientations and, when no rotation is pending, builds the view controllers, tap handling
 * and back-button signal handlers, then starts a background lazy parse. The running parse is kept
 * in _folioParseOperation under _folioParseOperationLock; it is cleared when the parse completes
 * or cancelled in onDestroy. The folio is saved on pause, resources are released when finishing or
 * on a configuration change, and the activity is recreated when the displayed orientation no
 * longer matches the device's.
 */
package is.today.restaurants.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.content.ContentFactory;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.parser.FolioReaderException;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.folioview.controller.FolioViewController;
import is.today.restaurants.folioview.controller.HudViewController;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.controller.ViewControllerFactory;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.gesture.FolioViewGestureListener;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.view.FolioDrawerLayout;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.BitmapPool;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.FolioParse;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.model.ContentImpl;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.DpsActivity;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The activity for the folio viewer.
 */
public class FolioActivity extends DpsActivity {
    /**
     * The folio parse operation.
     */
    private FolioParse _folioParseOperation;

    /**
     * Lock for accessing the {@linkplain #_folioParseOperation} variable.
     */
    private final Object _folioParseOperationLock = new Object();

    /**
     * The device util.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * The background executor.
     */
    @Inject
    BackgroundExecutor _executor;
    /**
     * These injected fields are set by the instance initializer below, through the application
     * graph, when the activity is constructed.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    FolioViewModel _viewModel;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;
    @Inject
    NavigationController _navigationController;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PdfManager _pdfManager;

    /**
     * Main view controller for the folio.
     */
    private FolioViewController _folioViewController;

    /**
     * The hud view controller.
     */
    private HudViewController _hudController;
    /**
     * The handler for the work done signal on the folio parse operation.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        @Override
        public void onDispatch(final Operation<FolioParse.Progress> signalContent) {
            // The operation is read and cleared under the lock because onCreate and onDestroy also
            // replace or cancel it; clearing it here means onDestroy later finds nothing to
            // cancel.
            String folioId = null;
            synchronized(_folioParseOperationLock) {
                if(null != _folioParseOperation) {
                    folioId = _folioParseOperation.getFolioId();
                }
                _folioParseOperation = null;
            }
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", null != folioId ? folioId : "<unknown>");

            // A failed parse ends the viewer; a successful one needs no further action here.
            Throwable throwable = signalContent.getThrowable();
            if (throwable != null) {
                postParseError(throwable);
            }
        }
    };

    /**
     * The back MenuItem.
     */
    private MenuItem _backButton = null;

    /**
     * True when the folio permits only one orientation and the device is in the other; onCreate
     * then skips building the view and waits for the rotation.
     */
    private boolean _activityNeedsRotation = false;

    /**
     * Stays null when setup is skipped, which is why toggleToc checks it before use.
     */
    private FolioDrawerLayout _contentView = null;

    {
        // Instance initializers run before the constructor body, so every @Inject field is already
        // set by the time onCreate or any signal handler runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Whenever the user navigates forward, show the back button.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signalContent) {
            // The signal may be dispatched off the UI thread, so the menu item change is
            // marshalled onto it; the handler does nothing until onCreateOptionsMenu has stored
            // _backButton.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((null != _backButton) && !_backButton.isVisible()) {
                        _backButton.setVisible(true);
                    }
                }
            });
        }
    };

    /**
     * Whenever the user navigates back, and they have no more positions to go back to, hide the back button
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        public void onDispatch(Void signalContent) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button is hidden only once the navigation controller has no earlier
                    // reading position left, while the HUD auto-hide timer restarts on every back
                    // navigation.
                    if (null != _backButton && !_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }
                    _hudController.startHudTimer();
                }
            });
        }
    };

    // ====================================== Overriding Activity ======================================== //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null folio or one that is not viewable goes to the else branch at the end, which logs
        // and finishes.
        Folio currentFolio = getFolioFromExtras(this.getIntent().getExtras());
        if ((currentFolio != null) && (currentFolio.isViewable())) {
            _viewModel.setCurrentFolio(currentFolio);

            _hudController = _controllerFactory.createHudViewController(this, currentFolio);
            _hudController.hideHud();

            SupportedOrientations orientations = _viewModel.getOrientationToRequest();

            // NONE means the folio declares no usable orientation, so it is reported as invalid
            // and the activity finishes without building anything.
            if (orientations == SupportedOrientations.NONE) {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_is_invalid));
                finish();
            } else {
                Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
                // Example: a portrait-only folio opened while the device is landscape sets the
                // flag, so the view below is not built in this pass.
                if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
                    _activityNeedsRotation = (currentOrientation == Orientation.LANDSCAPE);
                } else if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
                    _activityNeedsRotation = (currentOrientation == Orientation.PORTRAIT);
                }

                // The orientation is requested even when setup is skipped, so the device rotates
                // to the allowed orientation and the activity can be rebuilt there.
                _deviceUtils.setRequestedOrientation(this, orientations, true);

                if (!_activityNeedsRotation) {
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);

                    _navigationController.setCurrentFolio(currentFolio);
                    // These handlers drive the back menu item: a saved position shows it, and
                    // going back hides it when no earlier position remains.
                    _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                    _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

                    _folioViewController = _controllerFactory.createFolioController(currentFolio, this);

                    // The controller's root view is cast to FolioDrawerLayout, the type toggleToc
                    // relies on for the table-of-contents drawer.
                    _contentView = (FolioDrawerLayout) _folioViewController.getView();

                    setContentView(_contentView);

                    // Records the orientation the folio is laid out for; shouldRecreate compares
                    // it with the device orientation later.
                    _viewModel.setCurrentOrientation(currentOrientation);

                    _gestureListener.setRoot(_contentView);

                    // This listener only sees taps that the gesture listener did not handle
                    // elsewhere in the view tree.
                    _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(final MotionEvent e) {
                            boolean toReturn = false;
                            // A tap first dismisses the soft keyboard and clears focus, so a
                            // focused text field does not keep the keyboard open.
                            View focused = getCurrentFocus();
                            if (focused != null) {
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                        INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                                focused.clearFocus();
                            }

                            // Toggles the HUD; the tap counts as consumed only when a HUD
                            // controller exists.
                            if (_hudController != null) {
                                if (_hudController.hudIsVisible()) {
                                    _hudController.hideHud();
                                } else {
                                    _hudController.showHud();
                                }
                                toReturn = true;
                            }

                            return toReturn;
                        }

                        @Override
                        public boolean onDoubleTapEvent(final MotionEvent e) {
                            // Double taps are left unconsumed here.
                            return false;
                        }

                        @Override
                        public boolean onDoubleTap(final MotionEvent e) {
                            return false;
                        }
                    });

                    final String folioId = currentFolio.getId();
                    // Picks the article the lazy parse should start from. Example: a folio at
                    // BEGINNING with right binding and 12 articles gives 11, the last article; a
                    // left-bound folio at BEGINNING gives 0; any other position uses its saved
                    // focus index.
                    int focusIndex = 0;
                    if (currentFolio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                        if (currentFolio.isRightBinding()) {
                            focusIndex = currentFolio.getArticles().size() - 1;
                        }
                    } else {
                        focusIndex = currentFolio.getScrollPosition().getFocusIndex();
                    }


                    // Create a lazy parse for this folio and start it.
                    synchronized (_folioParseOperationLock) {
                        // Any earlier parse is cancelled first, so at most one parse is tracked at
                        // a time.
                        if (null != _folioParseOperation) {
                            _folioParseOperation.cancel();
                            _folioParseOperation = null;
                        }
                        _folioParseOperation = _operationFactory.createFolioParse(currentFolio, focusIndex);
                        // addOnce means the handler is removed after its first dispatch.
                        _folioParseOperation.getWorkDoneSignal()
                                .addOnce(_folioParseHandler);
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                        try {
                            // A second start of the same operation only logs; the parse is still
                            // tracked and can be cancelled in onDestroy.
                            _folioParseOperation.start(_executor);
                        } catch (Operation.DoubleStartException dse) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, dse);
                        }
                    }
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs even when onCreate finished early; it relies on _hudController having been
        // created.
        _hudController.hideHud();

        // Covers the case where the device rotated while the activity was not in the foreground.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are sent to the shared gesture detector, and its result
        // becomes the consumed flag.
        return _gestureDetector.onTouchEvent(event);
    }

    private Folio getFolioFromExtras(Bundle extras) {
        Folio currentFolio = null;
        // Without extras the method returns null, and onCreate treats that as a failed load.
        if (extras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
        } else {
            final String folioId = extras.getString("folioId");
            if (folioId != null) {
                // An id takes priority: the folio comes from the library model, and the directory
                // keys are ignored. An unknown id yields null.
                currentFolio = _libraryModel.getFolios().get(folioId);
            } else {
                // Without a folio id, load the folio from the directory given in the extras.
                Object testFolioDir = extras.get("folio_dir");
                if (null != testFolioDir) {
                    String scheme;
                    Object testScheme = extras.get("folio_scheme");
                    if (testScheme instanceof String) {
                        scheme = (String) testScheme;
                    } else {
                        // The scheme is used only when folio_dir is not already a Uri.
                        scheme = "file";
                    }
                    String folioXmlFile;
                    Object testFolioManifest = extras.get("folio_manifest");
                    if (testFolioManifest instanceof String) {
                        folioXmlFile = (String) testFolioManifest;
                    } else {
                        // Defaults to the manifest name Folio.xml when none is given.
                        folioXmlFile = "Folio.xml";
                    }
                    Uri folioUri;
                    if (testFolioDir instanceof Uri) {
                        folioUri = (Uri) testFolioDir;
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(scheme);
                        sb.append("://");
                        sb.append(testFolioDir.toString());
                        folioUri = Uri.parse(sb.toString());
                    }
                    Uri folioXmlUri = Uri.withAppendedPath(folioUri, folioXmlFile);

                    Context appContext = this.getApplicationContext();

                    try {
                        // Opening through the content resolver lets the same code read file and
                        // content URIs; a missing file lands in the FileNotFoundException branch
                        // and leaves the folio null.
                        InputStream is = appContext.getContentResolver().openInputStream(folioXmlUri);
                        currentFolio = _folioXmlReader.readTopLevelFolioXml(is, folioUri);
                        try {
                            // Mark the folio and its parts as installed and viewable through the private modification key.
                            Field f = ContentImpl.class.getDeclaredField("modificationKey");
                            f.setAccessible(true);
                            // The setters below need the modification key that ContentImpl keeps
                            // in a private field, so it is read by reflection from the parsed
                            // folio.
                            ModificationKey key = (ModificationKey) f.get(currentFolio);
                            currentFolio.setInstalled(key, true);
                            currentFolio.setViewable(key, true);
                            // Each part in the parts map is marked installed too, but only the
                            // folio itself is marked viewable.
                            for(String partId : currentFolio.getPartsMap().keySet()) {
                                currentFolio.getPartsMap().get(partId).setInstalled(key, true);
                            }
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                            // Any failure while marking the folio discards it, so onCreate never
                            // receives a half-prepared folio.
                            currentFolio = null;
                        }
                    } catch (FolioReaderException readerException) {
                        // Reader errors are not logged here.
                    } catch (FileNotFoundException fnfe) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, fnfe);
                    }
                }
            }
        }
        return currentFolio;
    }

    /**
     * Override to handle the current focus state of the activity window.
     *
     * @param hasFocus whether the window has focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is requested only when focus returns while the HUD is hidden.
        if (hasFocus) {
            if (!_hudController.hudIsVisible()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Override to handle activity being paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The folio is captured before the task is posted, so the task saves the same folio even
        // if the view model changes meanwhile.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            _executor.execute(new Runnable() {
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                    try {
                        // Saving runs on the background executor to keep database work off the UI
                        // thread; SQL errors are only logged.
                        folio.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup happens only when the activity is finishing or being rebuilt for a configuration
        // change.
        if(isFinishing() || isChangingConfigurations()) {
            synchronized(_folioParseOperationLock) {
                if (null != _folioParseOperation) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (null != _folioViewController) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            // Renderer and bitmap resources are released after the folio controller has been torn
            // down.
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);

            // Clearing the view model means the next FolioActivity starts with no current folio or
            // orientation.
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the folio controller is not yet initialized, then do not have a
        // Menu VC to attempt to initialize.
        if (null != _folioViewController) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.folio_view, menu);
            // The about entry is taken out of the inflated menu, so only the remaining entries are
            // shown.
            menu.removeItem(R.id.folio_view_menu_about);

            //show the back button
            _backButton = menu.findItem(R.id.folio_view_menu_back);
            // _backButton is kept so the navigation signal handlers can toggle it later, and it
            // starts visible only if there is a position to go back to.
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.folio_view_menu_about:
                showAboutDialog();
                break;
            case R.id.folio_view_menu_toggle_toc:
                toggleToc();
                break;
            case R.id.folio_view_menu_back:
                // Goes back to the last reading position the navigation controller saved.
                _navigationController.goToLastSavedPosition();
                break;
            case android.R.id.home:
                // The action-bar home item leaves the folio for the library.
                _navigationController.gotoLibrary();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        Bundle extras = intent.getExtras();
        Folio folio = getFolioFromExtras(extras);
        // A missing isResetActivity key reads as false.
        boolean isResetActivity = extras != null && extras.getBoolean("isResetActivity");

        // Folios are compared by identity. A reset request forces a rebuild even when no folio
        // could be resolved from the new extras.
        if ((folio != null && folio != _viewModel.getCurrentFolio()) || isResetActivity) {
            // The new intent is stored before recreating, so the rebuilt activity's onCreate reads
            // the new extras.
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Any error that occurs while parsing the folio will get sent here to tell the user the folio is invalid
     * and finish the activity.
     *
     * @param e the exception caught while parsing the folio
     */
    private void postParseError(final Throwable e) {
        // Parse results arrive from a background thread, so the toast and finish are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.folio_is_invalid));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onConfigurationChanged(newConfig);
        // The activity handles some configuration changes itself, and it rebuilds only when the
        // laid-out orientation no longer matches the device.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean toReturn = false;
        switch (keyCode) {
            // The hardware menu key opens or closes the table of contents instead of the default
            // menu handling, and it reports the key as handled.
            case KeyEvent.KEYCODE_MENU:
                toggleToc();
                toReturn = true;
                break;
            default:
                toReturn = super.onKeyDown(keyCode, event);
        }
        return toReturn;
    }


    /**
     * Toggle the ToC if it exists.
     */
    private void toggleToc() {
        if (_contentView != null) {
            // The table of contents is the drawer on the left edge of the content view.
            if(_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }
        // The HUD is hidden whether or not a drawer exists.
        _hudController.hideHud();
    }

    /**
     * Display information about the current folio.
     */
    private void showAboutDialog() {
        Folio currentFolio = _viewModel.getCurrentFolio();
        if (null != currentFolio) {
            // The message shows the local storage ids of the folio and of the article at the
            // current focus index.
            String message = "Folio ID: " + currentFolio.getLocalStorageId() + "\n";
            message += "Article ID: "
                    + currentFolio.getArticles().get(currentFolio.getScrollPosition().getFocusIndex()).getLocalStorageId();

            // The dialog is built on whatever activity MainApplication reports as current, and is
            // skipped with an error log if there is none.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if(null != currentActivity) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity).setMessage(message)
                        .setPositiveButton(R.string.ok, null);
                dialogBuilder.show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }

    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
        Orientation displayedFolioOrientation = _viewModel.getCurrentOrientation();
        Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();

        // A null orientation in the view model never equals the device orientation, so it always
        // counts as a mismatch.
        return deviceOrientation == displayedFolioOrientation;
    }

    private boolean shouldRecreate() {
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // With the screen off, no rebuild happens even if the orientations differ.
        return powerManager.isScreenOn()
                && !isDisplayedFolioOrientationMatchDeviceOrientation();
    }

    /**
     * Recreate this activity from a posted UI thread task.
     */
    private void recreateActivity() {
        // The recreate is posted rather than called directly, so it runs after the current
        // lifecycle callback has returned.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                FolioActivity.this.recreate();
            }
        }, 1L, false);
    }
}
