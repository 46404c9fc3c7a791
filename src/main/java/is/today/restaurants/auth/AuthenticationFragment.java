package is.today.restaurants.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Sign-in dialog that validates the user ID and password and hands sign-in to an
 * AuthenticationHandler. Across recreation it keeps the shown error texts and whether the progress
 * dialog was up.
 */
public class AuthenticationFragment extends DialogFragment
{
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject LibraryModel _libraryModel;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	
	private View _view;
	/**
	 * Keyed by EditText view ID, with at most one watcher per field (user ID and password), hence
	 * capacity 2.
	 */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers;
	
	/**
	 * Saved in onSaveInstanceState; tells onResume to reconnect to the progress dialog restored
	 * under the "AuthProgressDialog" tag.
	 */
	private boolean progressDialogShowing = false;
	
	private AuthenticationHandler _handler = null;

	public AuthenticationFragment()
	{
		super();
		
		_view = null;
		_viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	}
	
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		
		((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{		
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(getResources().getString(R.string.sign_in));
		dialogBuilder.setIcon(R.drawable.icon);
		
		// Stays null when the current activity does not implement ISignInHandler.
		ISignInHandler signInHandler = null;
		if(MainApplication.getCurrentActivity() instanceof ISignInHandler){
			signInHandler = (ISignInHandler)MainApplication.getCurrentActivity();
		}
		// A new handler is made each time the dialog is built, including after recreation.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);
		
		_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
		final Button signInButton = (Button) _view.findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(_signInButtonClickListener);
		final EditText passwordEditText = (EditText) _view.findViewById(R.id.password_edit);
		passwordEditText.setOnEditorActionListener(_doneButtonHandler);
		
		connectWebLink(R.id.forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
		connectWebLink(R.id.create_account_link, "SignInUi/CreateAccountUrl", _createAccountListener);
		
		// If there was a previous state that we can restore, let's do it.
		if(savedInstanceState != null){
			// Must come after _view is inflated, because the watchers attach to its EditTexts.
			restoreTextWatchers(savedInstanceState);
			if(savedInstanceState.getBoolean("progressDialogShowing")==true){
				progressDialogShowing = true;
			}
		}
		
		dialogBuilder.setView(_view);
		
		final Dialog retval = dialogBuilder.create();
		// Pan rather than resize, so the focused field stays visible above the keyboard.
		retval.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		retval.setCanceledOnTouchOutside(true);
		return retval;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Checked on every resume so the connection error appears or clears after connectivity
		// changes.
		validateNetwork();
		
		final EditText userIdText = (EditText) _view.findViewById(R.id.user_id_edit);
		
		// Validates only when focus leaves a field, so an empty field is not flagged while the
		// user is still in it.
		userIdText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validateAuthIdInput();
				}
			}	
		});
		
		final EditText passwordText = (EditText) _view.findViewById(R.id.password_edit);
		
		passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validatePasswordInput();
				}
			}	
		});
		
		// If there was a dialog showing, we need to make sure there's a connexion between
		// here and this fragment, and maybe dismiss the dialog.
		if (progressDialogShowing) {
				((AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog")).setAuthFragment(this);
				
				// A SignIn still under way gets the handler attached for its result. Anything else
				// means the result may have arrived while detached, so it is handled here instead.
				final Operation op = _libraryModel.getCurrentStateChangingOperation();
				if(op instanceof SignIn && op.getState()!=OperationState.FAILED){
					DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
					_handler.attach();
				} else {
					DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
					dismissDialog();
					
					/*
					 * In this case either we have successfully signed in already, or an exception has been
					 * thrown, and attempting to handle it is, well, the best we can do here.
					 */
					_handler.respondToAuthentication(null);
				}
			}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		for(int i=0;i<_viewsWithTextWatchers.size(); i++)
		{
			int key = _viewsWithTextWatchers.keyAt(i);
			// Keys are view IDs as strings; restoreTextWatcher reads them back with the same keys.
			String msg = _viewsWithTextWatchers.get(key).getErrorText();
			outState.putString(Integer.toString(key), msg);
		}
		
		if(progressDialogShowing){
			// Written only when true; a missing key reads back as false.
			outState.putBoolean("progressDialogShowing", true);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Detached while paused so results are not delivered here; onResume reattaches if sign-in
		// is still running.
		_handler.detach();
	}
	
	public String getAuthId()
	{
		final EditText userIdText = (EditText) _view.findViewById(R.id.user_id_edit);
		return userIdText.getText().toString();
	}
	
	public String getPassword()
	{
		final EditText passwordText = (EditText) _view.findViewById(R.id.password_edit);
		return passwordText.getText().toString();
	}
	
	/**
	 * Shows an error, if one is not already shown.
	 * @param message  The message to show.
	 * @return  true if an error was shown, false if one was already showing.
	 */
	public boolean showError(final String message)
	{
		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		
		// The first error wins; a later message is dropped until the current one is cleared.
		if(errorView.getText() == null || errorView.getText().length() < 1)
		{
			errorView.setText(message);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Clear the error, if it is the one we're looking for.
	 * @param message The error to look for.
	 * @return  true if it was the error and was cleared, false if irrelevant or no Err present.
	 */
	public boolean clearError(final String message)
	{
		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		
		// Clears only on an exact match, so a different error shown meanwhile stays in place.
		if( errorView.getText() != null && errorView.getText().equals(message))
		{
			errorView.setText("");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Clears whatever the currently present error, and unregisters TextWatchers for all flagged views.
	 * @return true if there had been an error present, false if everything was already clear.
	 */
	public boolean clearError()
	{
		final TextView errorView = (TextView) _view.findViewById(R.id.error);
		
		if ( errorView.getText() != null && errorView.getText().length() > 0 )
		{
			errorView.setText("");
			// Entries stay in _viewsWithTextWatchers; only the listeners are detached, on a later
			// UI pass.
			for(int i=0;i<_viewsWithTextWatchers.size(); i++)
			{
				int key = _viewsWithTextWatchers.keyAt(i);
				removeTextWatcher(key, _viewsWithTextWatchers.get(key));
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void showTransientError(final String message)
	{
		// Watchers are added only if this message was actually shown; typing in either field can
		// then clear it.
		if(showError(message)){
			addClearingTextWatcher(R.id.user_id_edit, message);
			addClearingTextWatcher(R.id.password_edit, message);
		}
	}
	
	public void showTransientError(final String message, int id)
	{
		if(showError(message)){
			addClearingTextWatcher(id, message);
		}
	}
	
	public void clearTransientError(int id, ErrorClearingTextWatcher watcher, String message)
	{
		// The map entry and listener are dropped only if the shown error was still this message.
		if(clearError(message)){
			_viewsWithTextWatchers.delete(id);
			removeTextWatcher(id, watcher);
		}
	}
	
	public boolean validateAuthIdInput()
	{
		String userText = ((EditText) _view.findViewById(R.id.user_id_edit)).getText().toString();	
		boolean retval = !Strings.isNullOrEmpty(userText);
		
		if(retval == false)
		{
			showTransientError(getResources().getString(R.string.auth_nouser), R.id.user_id_edit);
		}
		
		return retval;
	}
	
	public boolean validatePasswordInput()
	{
		String passwordText = getPassword();
		boolean retval = (passwordText != null && passwordText.length() > 0);
		
		if(retval == false)
		{
			showTransientError(getResources().getString(R.string.auth_nopassword), R.id.password_edit);
		}
		
		return retval;
	}
	
	public boolean validateNetwork()
	{
		final String errText = this.getResources().getString(R.string.auth_connection);
		boolean retval = _networkUtils.isOnline();
		
		if(retval == false)
		{
			// The offline message shows only if no other error is up; going back online clears
			// only this message.
			showError(errText);
		}
		else
		{
			clearError(errText);
		}
		
		return retval;
	}

	public void showProgressDialog()
	{
		final AuthProgressDialog progressDial = _authProgressDialogFactory.createAuthProgressDialog();
		progressDial.setAuthFragment(this);
		progressDial.show(getFragmentManager(), "AuthProgressDialog");
		// Set so onSaveInstanceState records it if the activity is recreated before sign-in ends.
		progressDialogShowing = true;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progressDial.toString());
	}
	
	public void dismissDialog(){
		// With no dialog found this only logs. Cleanup runs either way, so the handler is detached
		// and the flag reset.
		final AuthProgressDialog progressDial = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
		
		if(progressDial!=null){
			progressDial.dismiss();
		} else {
			DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
		}
		
		cleanupAfterDialog();
	}
	
	public void cleanupAfterDialog(){
		_handler.detach();
		progressDialogShowing = false;
	}
	
	private void restoreTextWatchers(final Bundle b)
	{
		restoreTextWatcher(b, R.id.user_id_edit);
		restoreTextWatcher(b, R.id.password_edit);
	}
	
	private void restoreTextWatcher(final Bundle b, int id)
	{
		String msg = b.getString(Integer.toString(id));
		// A null message means no error was saved for that field.
		if(msg != null){
			addClearingTextWatcher(id, msg);
		}
	}
	
	/**
	 * Adds a error clear TextWatcher to the AuthenticationFragment.
	 * @param id      The view id to watch.
	 * @param message The message that will trigger valid action for the watcher.
	 */
	private void addClearingTextWatcher(int id, String message)
	{
		addClearingTextWatcherToView((EditText) _view.findViewById(id), message);
	}
	
	/**
	 * Adds the TextWatcher as desired to the provided view, telling the filter what string to ignore.
	 * @param targetView      The view to watch.
	 * @param ignorableString The message that will trigger valid action for the watcher.
	 */
	private void addClearingTextWatcherToView(final EditText targetView, final String ignorableString)
	{
		final ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, targetView.getId(), ignorableString);
		// The new watcher is added before any old one for this view is removed; the old one goes
		// on a later UI pass and the map keeps only the newest.
		targetView.addTextChangedListener(textWatcher);
		ErrorClearingTextWatcher ecTw = _viewsWithTextWatchers.get(targetView.getId());
		if(ecTw!= null){
			removeTextWatcher(targetView.getId(), ecTw);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",targetView.getId(),ignorableString);
		}
		_viewsWithTextWatchers.put(targetView.getId(), textWatcher);
	}
	
	/**
	 * Removes the TextWatcher from the view, using atomic changes in the case of TextView.afterTextChange -type events.
	 * @param editTextId     The ID of the EditText to remove the watcher from.
	 * @param textWatcher    The TextWatcher to remove.
	 */
	private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher)
	{
		final EditText foundView = (EditText)_view.findViewById(editTextId);
		// Deferred with post so the listener list is not changed while it may be dispatching to
		// this very watcher.
		foundView.post(new Runnable() {
		    @Override
		    public void run() {
		    	foundView.removeTextChangedListener(textWatcher);
		    	DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",editTextId,textWatcher.getErrorText());
		    }
		});
	}
	
	private void connectWebLink(final int linkResourceId, final String linkSettingName, View.OnClickListener listener)
	{
		final TextView linkText = (TextView) _view.findViewById(linkResourceId);
		
		String link = _settingsService.getString(linkSettingName);
		
		if (link != null)
		{
			URI url = null;
			try
			{
				url = UriUtils.stringToJavaUri(link);
			}
			catch (final URISyntaxException e)
			{
				DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", link);
			}
			// A link that fails to parse or has no scheme hides its view.
			if (url == null || url.getScheme() == null)
			{
				linkText.setVisibility(View.GONE);
			} else {
				linkText.setOnClickListener(listener);
			}
		}
		else
		{
			linkText.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The setting is read again at click time; the listener is only wired when
			// connectWebLink found a parsable URL with a scheme.
			final Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};
	
	private View.OnClickListener _createAccountListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};
	
	private View.OnClickListener _signInButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			_handler.handleAuthentication();
		}
	};

	private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Soft-keyboard actions usually pass a null event, so the null check must come before
			// getKeyCode.
			if (actionId == EditorInfo.IME_ACTION_DONE

			// Also sign in when the Enter key is pressed.
					|| (event != null
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				_handler.handleAuthentication();
			}
			// Returning false leaves the event unconsumed, so the default editor action still
			// runs.
			return false;
		}
	};
}
