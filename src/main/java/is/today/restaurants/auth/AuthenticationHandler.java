package is.today.restaurants.auth;

import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.SignIn;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;

import java.util.List;

/**
 * Registers with a Signal and will notify the AuthenticationFragment to dismiss the progress dialog
 * when the Signal changes. This also notifies the AuthenticationFragment if the authentication failed.
 * 
 */
public class AuthenticationHandler {
	private final LibraryModel _libraryModel;
	private final ISignInHandler _signInHandler;
	private final AuthenticationFragment _authFragment;

	/* Constructor can't be public; always make an AuthenticationHandler using the AuthenticationHandlerFactory. */
	protected AuthenticationHandler(final AuthenticationFragment authFrag, LibraryModel libraryModel, ISignInHandler signInHandler) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"Now creating new handler.");

		if (authFrag == null) {
			throw new IllegalArgumentException(
					"AuthenticationHandler must be created with a non-null AuthenticationFragment");
		}

		_authFragment = authFrag;
		_libraryModel = libraryModel;
		_signInHandler = signInHandler;
	}
	
	public void handleAuthentication(){
		
		// Cleared first because showError keeps an existing error, which would otherwise hide new
		// validation messages.
		_authFragment.clearError();
		/* Validate */
		if (!_authFragment.validateNetwork()
				|| !_authFragment.validateAuthIdInput()
				|| !_authFragment.validatePasswordInput()) {
			// can't validate? Then stop.
			return;
		}

		// we're authenticating! Show the spinner.
		_authFragment.showProgressDialog();
		// Attached before signIn so the model change announcing the new operation is not missed.
		attach();
		_signInHandler.signIn(_authFragment.getAuthId(),
				_authFragment.getPassword());
	}

	/**
	 * Whenever the current operation becomes a SignIn, registers once for its completion.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for(PropertyChange<LibraryModel> change : changes){
				if(change.getPropertyName().equals("currentStateChangingOperation")){
					Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
					if(currentStateChangingOperation instanceof SignIn){
						((SignIn)currentStateChangingOperation).getWorkDoneSignal().addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};

	public void attach() {
		// Listen for model changes; the result of the sign-in arrives through
		// the signal of the sign-in operation when it completes.
		_libraryModel.getChangedSignal().add(_changeHandler);

		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"just attached handler");
	}

	public void detach() {
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"now detaching handler");
		
		// Also removes the completion handler from the current SignIn, so a result arriving while
		// detached is not delivered; onResume handles it instead.
		_libraryModel.getChangedSignal().remove(_changeHandler);
		final Operation op = _libraryModel.getCurrentStateChangingOperation();
		if(op instanceof SignIn){
			((SignIn)op).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}
	
	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
		
		@Override
		public void onDispatch(final Operation<Void> operation) {
			final Throwable t = operation.getThrowable();
			// The response updates views, so it runs on the UI thread whatever thread completion
			// came from.
			_authFragment.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					AuthenticationHandler.this.respondToAuthentication(t);
				}
			});
		}
	};

	/**
	 * Stop the spinner, and if authentication failed, display an error.
	 * 
	 * @param throwable  The exception thrown by the sign-in, or null.
	 * See {@link LibraryModel#isSignedIn()}
	 */
	public void respondToAuthentication(Throwable throwable) {
		_authFragment.dismissDialog();

		// Success is judged by the model; the throwable only selects the error text when sign-in
		// did not take.
		if (_libraryModel.isSignedIn()) {
			// Login succeeded, so we should close the fragment, too, and return
			// to reader.
			_authFragment.dismiss();
		} else {
			if (throwable instanceof ViewerException && ((ViewerException)throwable).temporary) {
				_authFragment.showTransientError(_authFragment.getResources()
						.getString(R.string.auth_failed_temporary_error));
			} else {
				_authFragment.showTransientError(_authFragment.getResources()
						.getString(R.string.auth_failed_error));
			}
		}
		// Detached last, after the dialog is gone and any error is shown.
		detach();
	}
}
