/*
 * Shows the library as a grid of folio covers and keeps that screen in step with the library
 * model, the network state and authentication. Handlers registered in onCreate and removed in
 * onDestroy react to model, network and authentication signals, and they post every view change
 * through runOnUiThread. Each library update this fragment starts goes through updateLibrary,
 * which may first ask the user about a metered connection. The flags _libraryUpdateNeeded,
 * _optionsMenuCreated and _meteredAlertDialog are shared by the handlers, the lifecycle callbacks
 * and that dialog. onCreateView must run before onStart, which attaches preview caching to the
 * grid, and onStop undoes that work.
 */
package is.today.restaurants;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import is.today.restaurants.analytics.TrackerServiceUtils;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.auth.ISignInHandler;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.library.CoverAdapter;
import is.today.restaurants.library.CoverGridView;
import is.today.restaurants.library.LibraryInfoView;
import is.today.restaurants.library.PreviewCachingStrategy;
import is.today.restaurants.library.PreviewCachingStrategyFactory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.model.LibraryViewModel;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.library.operation.SignOut;
import is.today.restaurants.library.operation.Subscribe;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.library.operation.exceptions.PurchasingException;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.library.settings.SettingsActivity;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.placeholder.SdcardBrowserActivity;
import is.today.restaurants.purchasing.PurchasingService;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.PdfUtils;
import is.today.restaurants.utils.PreferencesService;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
    /**
     * Filled from the application graph in the constructor, so every one is usable from onCreate
     * on. They are package-private so the inject adapter in this package can assign them.
     */
    @Inject AlertUtils _alertUtils;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject LibraryModel _libraryModel;
    @Inject LibraryViewModel _libraryViewModel;
    @Inject NetworkUtils _networkUtils;
    @Inject PreferencesService _preferencesService;
    @Inject FolioPreviewProvider _previewProvider;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject TrackerServiceUtils _trackerServiceUtils;

    private CoverGridView _gridView;
    private PreviewCachingStrategy _cachingStrategy = null;
    private LibraryInfoView _libraryInfoView;
    private ProgressBar _progressBar;
    /**
     * True from each onStart until a LibraryUpdate completes. While it is true, a network
     * reconnect starts an update.
     */
    private boolean _libraryUpdateNeeded = true;
    /**
     * Set once onCreateOptionsMenu has run and never cleared. Until then
     * workaroundMenuPrerendering does nothing.
     */
    private boolean _optionsMenuCreated = false;
    /**
     * Non-null while the metered-connection prompt is on screen, which stops updateLibrary from
     * opening a second one. Each of the prompt's buttons clears it, and so does onStop.
     */
    private AlertDialog _meteredAlertDialog = null;
    private SearchView _searchView;
    private MenuItem _searchItem;
    /**
     * Final and assigned false in the constructor, so onCreateOptionsMenu always takes the branch
     * that removes the search item.
     */
    private final boolean _folioFilterOn;

    public NativeLibraryFragment()
    {
        // Injection runs here rather than in onCreate, so every @Inject field is set before any
        // lifecycle callback. setRetainInstance(true) keeps this instance when the activity is
        // recreated. As a result the handlers and flags survive a configuration change, and
        // onCreate and onDestroy run once for the instance.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);

        _folioFilterOn = false;
    }

    /**
     * Watches model property changes. When the current state-changing operation becomes a
     * LibraryUpdate, SignOut or Subscribe, it shows the progress bar and arranges for the bar to
     * be hidden when that operation's work is done. Other operation types, such as SignIn, never
     * show it.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch (List<PropertyChange<LibraryModel>> changes)
        {
            // Monitor the state changing operation.
            // Set up a progress bar view that appears while library is updating.
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
                    // If the current operation is null, every instanceof test is false and nothing
                    // is registered.
                    if (currentOperation instanceof LibraryUpdate || currentOperation instanceof SignOut
                            || currentOperation instanceof Subscribe) {
                        // addOnce ties the hide handler to this one operation, so each new
                        // operation needs its own registration here.
                        currentOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                _progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // A Subscribe also gets the exception handler on the same work-done signal, so
                    // a purchasing failure reaches the user as an alert.
                    if (currentOperation instanceof Subscribe) {
                        ((Subscribe)currentOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
                    }
                }
                // A change in subscription state can hide or show the Subscribe item, so the menu
                // is rebuilt.
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * Runs when a Subscribe finishes its work. Only a PurchasingException produces an alert, using
     * the message id the exception carries, and alert skips an id of 0.
     */
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch (Operation<Void> arg)
        {
            Throwable throwable = arg.getThrowable();
            if (throwable instanceof PurchasingException) {
                alert(((PurchasingException)throwable).getAlertMessageId());
            }
        }
    };

    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch (NetworkInfo networkInfo)
        {
            // An update starts only if all of these hold: one is still needed since the last
            // onStart, the network info is present and connected, and no state-changing operation
            // is running. For example, once a LibraryUpdate completes, later reconnects do nothing
            // until the fragment is started again.
            if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected()
                    && _libraryModel.getCurrentStateChangingOperation() == null) {
                updateLibrary();
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch (Operation<Void> arg)
        {
            // Only a LibraryUpdate changes state here. On COMPLETED it clears
            // _libraryUpdateNeeded, and on any other end state a DistributionException with
            // INVALID_TICKET signs the user out. SignOut and Subscribe go straight to hiding the
            // progress bar.
            if (arg instanceof LibraryUpdate) {
                if (arg.getState() == OperationState.COMPLETED) {
                    // don't attempt to update library until the fragment is started again
                    _libraryUpdateNeeded = false;
                } else {
                    Throwable throwable = arg.getThrowable();
                    if (throwable instanceof DistributionException
                            && ((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                        _libraryModel.signOut();
                    }
                }

            }

            // Runs for every tracked operation, whatever its outcome, so the bar shown for that
            // operation is hidden and the info view is re-evaluated.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Hide library updating progress bar
                    _progressBar.setVisibility(View.INVISIBLE);
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * An authentication change can alter the sign-in menu title and whether the library info view
     * shows, so both are refreshed.
     */
    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch (Boolean isAuthenticated)
        {
            workaroundMenuPrerendering();
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    NativeLibraryFragment.this.setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * Rebuilds the options menu whenever the isCurrentlySubscribed property changes.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch (List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * signIn registers this on a sign-in's removed signal. The library is updated only if the
     * sign-in ended COMPLETED, so a failed sign-in leaves the library alone.
     */
    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch (Operation<Void> signIn)
        {
            if (OperationState.COMPLETED.equals(signIn.getState())) {
                updateLibrary();
            }
        }
    };

    /**
     * subscribe registers this the same way. Only a completed subscription triggers a library
     * update.
     */
    private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch (Operation<Void> arg)
        {
            if (OperationState.COMPLETED.equals(arg.getState())) {
                updateLibrary();
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu makes the host call this fragment's options-menu callbacks. Each
        // signal registration below has a matching remove in onDestroy.
        setHasOptionsMenu(true);
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);

        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        // Removes exactly the four handlers added in onCreate, so the model, network and
        // authentication signals stop calling into this fragment.
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cover_grid, container, false);

        _progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView)view.findViewById(R.id.coverGrid);
        // The header is inflated and _libraryInfoView assigned only when isAdobeContentViewer is
        // true. Otherwise the field stays null, and setupLibraryInfoView guards its use with the
        // same check.
        if (_settingsService.isAdobeContentViewer()) {
            FrameLayout headerView = (FrameLayout)view.findViewById(R.id.header_frame);
            inflater.inflate(R.layout.library_list_header_transparent, headerView);
            _libraryInfoView = (LibraryInfoView)view.findViewById(R.id.libraryInfoView);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);

            setupLibraryInfoView();
        }

        // The adapter starts from the current displayable folios. The asynchronous refresh started
        // afterwards brings that list up to date.
        CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider,
                _libraryViewModel.getDisplayableFolios());

        _libraryViewModel.updateDisplayableFoliosAsync();

        _gridView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart ()
    {
        super.onStart();

        // Let library update at least once (every time the activity is shown)
        _libraryUpdateNeeded = true;

        // Setup preview caching.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        // A new caching strategy is created on each start for the grid built in onCreateView. It
        // serves both as the adapter's data-set observer and as the grid's scroll listener, and
        // onStop detaches both and drops it.
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Show tracker opt-in prompt if necessary.
        Boolean showOptInPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // The setting may be absent, so it is checked for null before the comparison unboxes it.
        // The prompt appears only while the opt-in preference has never been stored (null); either
        // stored answer suppresses it.
        if (showOptInPrompt != null && showOptInPrompt == true) {
            Boolean trackerOptInPreference = _preferencesService.getBoolean(2131296256);
            if (trackerOptInPreference == null) {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
            }
        }

        // Every resume asks for an update, which may show the metered-connection prompt instead of
        // updating.
        updateLibrary();
    }

    @Override
    public void onStop ()
    {
        super.onStop();

        // Cleanup remaining preview caching.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;

        // The dialog window does not outlive the activity. onResume asks again through updateLibrary.
        if (_meteredAlertDialog != null) {
            _meteredAlertDialog.dismiss();
            _meteredAlertDialog = null;
        }

        // Release preview resources.
        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources(false);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.library_options, menu);

        // Sign-in is removed when IntegratorId is empty and AccountId is set. For example,
        // AccountId set with no IntegratorId hides it, while both being empty keeps it.
        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
                && !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
            menu.removeItem(R.id.optionsMenuSignIn);
        }

        // With no default subscription product id configured, the Subscribe item is removed.
        if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
            menu.removeItem(R.id.optionsMenuSubscribe);
        }

        String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        // The privacy item stays only for a URL that passes isUriValid and fails isFileUriValid.
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
            menu.removeItem(R.id.optionsMenuPrivacyPolicy);
        }

        // These three items are removed every time the menu is created.
        menu.removeItem(R.id.optionsMenuSdCardBrwoser);
        menu.removeItem(R.id.optionsMenuUpdateLibrary);
        menu.removeItem(R.id.optionsMenuEngraveRenderTime);

        if (!_folioFilterOn) {
            menu.removeItem(R.id.optionsMenuSearch);
        } else {
            _searchItem = menu.findItem(R.id.optionsMenuSearch);
            setupSearchView();
        }

        // Set last, once the menu exists, so that from now on workaroundMenuPrerendering
        // invalidates it.
        _optionsMenuCreated = true;
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // findItem returns null for items removed in onCreateOptionsMenu, hence the null checks.
        MenuItem signInMenuItem = menu.findItem(R.id.optionsMenuSignIn);
        if (signInMenuItem != null) {
            if (_libraryModel.isSignedIn()) {
                signInMenuItem.setTitle(getResources().getString(R.string.OPTION_MENU_SIGN_OUT));
            } else {
                signInMenuItem.setTitle(getResources().getString(R.string.OPTION_MENU_SIGN_IN));
            }
        }

        MenuItem subscribeMenuItem = menu.findItem(R.id.optionsMenuSubscribe);
        if (subscribeMenuItem != null) {
            // The item is hidden while subscribed and shown otherwise. Subscription changes call
            // invalidateOptionsMenu, which runs this method again.
            if (_libraryModel.isCurrentlySubscribed()) {
                subscribeMenuItem.setVisible(false);
            } else {
                subscribeMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Signing In or Out
        if (item.getItemId() == R.id.optionsMenuSignIn) {
            if (_libraryModel.isSignedIn()) {
                _libraryModel.signOut();
            } else {
                showAuthentication();
            }
            // Subscribe
        } else if (item.getItemId() == R.id.optionsMenuSubscribe) {
            showSubscription();
            // Policy menu options
        } else if (item.getItemId() == R.id.optionsMenuPrivacyPolicy) {
            Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
            // About menu option
        } else if (item.getItemId() == R.id.optionsMenuAbout) {
            showAboutDialog();
            // SDCard Browser menu option
        } else if (item.getItemId() == R.id.optionsMenuSdCardBrwoser) {
            startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
            // Update library option
        } else if (item.getItemId() == R.id.optionsMenuUpdateLibrary) {
            updateLibrary();
        } else if (item.getItemId() == R.id.optionsMenuEngraveRenderTime) {
            // Flips a static flag, so the change applies across the process until it is toggled
            // again.
            PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
        } else if (item.getItemId() == R.id.optionsMenuSettings) {
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            // REORDER_TO_FRONT brings an existing SettingsActivity to the front instead of
            // stacking a new one.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(settingsIntent, 0);
        }
        // Returns the superclass result for every item, whether or not it was handled above.
        return super.onOptionsItemSelected(item);
    }

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
        @Override
        public void onClick (String url)
        {
            // The acv:signIn link opens authentication. Any other URL is handed to the system as
            // an ACTION_VIEW intent.
            if (url.equals("acv:signIn")) {
                showAuthentication();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    };

    public void showAuthentication ()
    {
        // Does nothing when the host activity is not a LibraryActivity.
        if (getActivity() instanceof LibraryActivity) {
            LibraryActivity libraryActivity = (LibraryActivity)getActivity();
            libraryActivity.showAuthentication();
        }
    }

    public void showSubscription ()
    {
        // The activity is read on the calling thread before the work is posted, and the purchase
        // then runs on the background executor. An ERROR response is only logged, and any other
        // response goes on to subscribe. Any exception is logged and not rethrown.
        final LibraryActivity activity = (LibraryActivity)getActivity();
        _executor.execute(new Runnable() {
            @Override
            public void run ()
            {
                try {
                    String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
                    PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity,
                            productId, "");

                    if (purchaseResponse.response == PurchasingService.Response.ERROR) {
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    } else {
                        subscribe(productId, purchaseResponse);
                    }
                } catch (Exception e) {
                    DpsLog.i(DpsLogCategory.PURCHASING, e,
                            "[%s] Something went wrong while purchasing a subscription %s",
                            _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    private void showAboutDialog ()
    {
        // The text is the about message, a blank line, then the client version or, if that is
        // empty, v plus the compact viewer version. When isAdobeContentViewer is true, the DRM
        // message follows after another blank line.
        String aboutText = getResources().getString(R.string.ABOUT_MESSAGE) + "\n\n";

        // Client version
            String hydraClientVersion = _deviceUtils.getClientVersion();
            if (!hydraClientVersion.isEmpty()) {
                aboutText += hydraClientVersion;
            }
            // Viewer version when no client version is set
            else {
                aboutText += "v" + MainApplication.VIEWER_VERSION.toCompactString();
            }

        if (_settingsService.isAdobeContentViewer()) {
            aboutText += "\n\n";
            aboutText += getResources().getString(R.string.ABOUT_DRM_MESSAGE);
        }
        // The dialog is attached to the application's current activity rather than this
        // fragment's. When there is no current activity, an error is logged and no dialog is
        // shown.
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            new AlertDialog.Builder(currentActivity).setMessage(aboutText).setPositiveButton(R.string.OK, null).show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    private void alert (final int messageId)
    {
        // The activity is captured on the calling thread. A message id of 0 shows nothing.
        final Activity activity = getActivity();
        runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                if (messageId != 0) {
                    new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.OK, null).show();
                }
            }
        });
    }

    private void workaroundMenuPrerendering ()
    {
        if (_optionsMenuCreated) { // only once options menu have been created do this
            runOnUiThread(new Runnable() {
                @Override
                public void run ()
                {
                    // Checked inside the posted runnable, because the fragment can be detached
                    // between posting and running.
                    if (NativeLibraryFragment.this.getActivity() != null) {
                        NativeLibraryFragment.this.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    private void setupLibraryInfoView ()
    {
        if (_settingsService.isAdobeContentViewer()) {
            // Visible only for a user who is not authenticated and has an empty library, e.g.
            // signed out with 0 folios. Being authenticated or having any folio hides it.
            if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
                _libraryInfoView.setVisibility(View.VISIBLE);
            } else {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void runOnUiThread (Runnable runnable)
    {
        // All UI work from signal handlers and from background code passes through ThreadUtils
        // here.
        _threadUtils.runOnUiThread(runnable);
    }

    private void updateLibrary ()
    {
        Boolean b = _preferencesService.getBoolean(2131296257);
        // A missing preference counts as false, so the prompt keeps appearing until the neutral
        // button stores true.
        final boolean downloadOverMetered = b != null ? b : false;

        // The prompt applies only to an empty library on a metered network without stored
        // permission. For example, 0 folios on a metered network with the preference unset asks
        // first, while 3 folios, or any unmetered network, updates at once.
        if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !downloadOverMetered) {
            // If a prompt is already on screen, nothing more is done.
            if (_meteredAlertDialog == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run ()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.METERED_CONNECTION_WARNING_TITLE);
                        builder.setMessage(R.string.METERED_CONNECTION_WARNING_BODY);
                        // Not cancelable, so the back key cannot close the dialog and leave
                        // _meteredAlertDialog set. Every exit goes through one of the three
                        // buttons or onStop, and each of them clears the field.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.METERED_CONNECTION_WARNING_POSITIVE_BUTTON,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which)
                                    {
                                        // Updates this one time; a later call under the same
                                        // conditions asks again.
                                        _libraryModel.update();
                                        _meteredAlertDialog = null;
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNeutralButton(R.string.METERED_CONNECTION_WARNING_NEUTRAL_BUTTON,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which)
                                    {
                                        // Stores the permission first so later updateLibrary calls
                                        // skip the prompt, then updates.
                                        _preferencesService.setBoolean(2131296257, true);
                                        _libraryModel.update();
                                        _meteredAlertDialog = null;
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton(R.string.DIALOG_NO_BUTTON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                // Declining starts no update, so the next onResume or an eligible
                                // reconnect asks again.
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });

                        // The dialog returned by show() is kept, which blocks further dialogs
                        // until a button or onStop clears it.
                        _meteredAlertDialog = builder.show();
                    }
                });
            }
        } else {
            _libraryModel.update();
        }
    }

    private void setupSearchView ()
    {
        // If the item has no action view, no listeners are set.
        _searchView = (SearchView)_searchItem.getActionView();
        if (_searchView != null) {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange (View v, boolean hasFocus)
                {
                    //If focus is lost and there was no user query
                    //Then reset back to hint text
                    if (!hasFocus && (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)) {
                        _searchItem.collapseActionView();
                        _searchView.setQuery("", false);
                    }
                }
            });

            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange (String newText)
                {
                    // Filters on every keystroke. Submitting filters the same way and also hides
                    // the soft keyboard.
                    informAdapterToProcessFilter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit (String query)
                {
                    informAdapterToProcessFilter(query);
                    InputMethodManager manager = (InputMethodManager)MainApplication.getAppContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                    return true;
                }
            });
        }
    }

    private void informAdapterToProcessFilter (String newConstraint)
    {
        ListAdapter adapter = _gridView.getAdapter();
        _libraryViewModel.setFilterConstraint(newConstraint);
        // The grid can return a HeaderViewListAdapter that wraps the CoverAdapter, so it is
        // unwrapped before filtering. The view model receives the constraint in every case.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }
        if (adapter instanceof CoverAdapter) {
            ((CoverAdapter)adapter).getFilter().filter(newConstraint);
        }
    }

    @Override
    public SignIn signIn (String provider, String token)
    {
        // A null result means the model started no sign-in, and null is returned as is. Otherwise
        // a library update follows when the operation is removed, but only if it completed.
        SignIn signIn = _libraryModel.signIn(provider, token);

        if (signIn != null) {
            signIn.getRemovedSignal().addOnce(_signInFinishedHandler);
        }

        return signIn;
    }

    private Subscribe subscribe (final String productId, final PurchasingService.PurchaseResponse purchaseResponse)
    {
        // When the model returns null, the retry handler calls subscribe again with the same
        // arguments, repeating until a Subscribe is created. This call then returns null.
        Subscribe subscribe = _libraryModel.subscribe(productId, purchaseResponse);

        if (subscribe != null) {
            subscribe.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        } else {
            // Retry once the operation currently in progress is removed
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce((Signal.Handler) new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch (Operation<Void> operation)
                {
                    subscribe(productId, purchaseResponse);
                }
            });
        }

        return subscribe;
    }
}
