package is.today.restaurants;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import is.today.restaurants.auth.AuthProgressDialogFactory;
import is.today.restaurants.auth.AuthenticationFragment;
import is.today.restaurants.auth.AuthenticationHandlerFactory;
import is.today.restaurants.auth.ISignInHandler;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.purchasing.PurchasingActivity;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * This activity is responsible for managing the basic structure for the library and orchestrating
 * all its interworkings.
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler {
    // region Private Members
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AssetUtils _assetUtils;
    // endregion

    // region Constructor
    public LibraryActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    // endregion

    // region Lifecycle Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK){
            // Android launched another instance of the root activity into an existing task
            // so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie: the last state of this task)

            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            // Nothing else in onCreate runs for this instance, so no layout or fragment is set up.
            finish();

        } else {
            // Set the screen orientation based on the manifest val.
            _deviceUtils.setOrientationFromManifestLock(this);

            super.setContentView(2130903043);

            // Add the Fragment
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            // A fragment the framework restored under the tag is reused. The HTML or native choice
            // is made only when none exists, so a restored fragment keeps its type.
            Fragment fragment = this.getFragmentManager().findFragmentByTag("libraryFragmentTag");
            if (fragment == null) {
                if (isHTMLLibraryEnabled()) {
                    fragment = new HtmlLibraryFragment();
                }
                else {
                    fragment = new NativeLibraryFragment();
                }
            }
            // Replacing under a fixed tag keeps a single library fragment in the container.
            fragmentTransaction.replace(R.id.libraryFragment, fragment, "libraryFragmentTag");
            fragmentTransaction.commit();
        }
    }
    // endregion

    // region Public Methods
    /**
     * Displays the DPS authentication view
     */
    public void showAuthentication() {
        String authFrTag = "authDialog";
        // Executing pending transactions right after show lets the tag lookup find the dialog at
        // once, so an immediate second call does not show a duplicate.
        boolean dialogClosed = getFragmentManager().findFragmentByTag(authFrTag) == null;
        if (dialogClosed) {
            AuthenticationFragment authenticationFragment = new AuthenticationFragment();
            authenticationFragment.show(getFragmentManager(), authFrTag);
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Determines whether native alerts should be disabled
     *
     * @return Whether native alerts should be disabled
     */
    public boolean shouldDisableNativeAlert() {
        // Always disable native alerts for HTML Library
        return isHTMLLibraryEnabled();
    }
    // endregion

    // region Private Methods
    /**
     * Determines whether the preferred library is html.
     *
     * @return Whether the preferred library is html.
     */
    private boolean isHTMLLibraryEnabled() {
        // This also decides shouldDisableNativeAlert.
        return _assetUtils.isHtmlLibraryAvailable();
    }
    // endregion

    // region Interface Implementations
    @Override
    public SignIn signIn(final String username, final String password) {
        // get the active fragment/view
        Fragment fr = getFragmentManager().findFragmentByTag("libraryFragmentTag");

        SignIn signInOperation;
        // The library fragment handles sign-in when it implements ISignInHandler; otherwise the
        // model does.
        if (fr instanceof ISignInHandler) {
            signInOperation = ((ISignInHandler)fr).signIn(username, password);
        }
        else {
            // otherwise delegate the sign in to the library model itself
            signInOperation = _libraryModel.signIn(username, password);
        }
        // The caller still gets null for this attempt. The retry runs once per removal, and if it
        // also gets null it queues itself again.
        if (signInOperation == null) { //  a state changing operation already exists
            // reattempt sign in when current operation is done/removed
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
                @Override
                public void onDispatch(Object data) {
                    signIn(username, password);
                }
            });
        }
        return signInOperation;
    }
    //endregion
}
