/*
 * A TextWatcher tied to one view ID and one error message; after each text change it asks the
 * owning AuthenticationFragment to clear that transient error and logs the request. Creation is
 * logged as well, and the two no-op callbacks exist only to satisfy the interface.
 */
package is.today.restaurants.auth;

import android.text.Editable;
import android.text.TextWatcher;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
	private String _errorText = null;
	private int _myViewId = -1;
	
	private AuthenticationFragment _authFragment = null;
	
	public ErrorClearingTextWatcher(AuthenticationFragment fragment, int viewId, String errorText) {		
		_authFragment = fragment;
		_myViewId = viewId;
		_errorText = errorText;
		
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// No-op, required by the interface.
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// No-op, required by the interface.
	}
	@Override
	public void afterTextChanged(Editable s) {
		// The watcher passes itself along with its view ID and message, so clearTransientError can
		// tell which watcher fired; this method decides nothing about what is cleared.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	public String getErrorText() {
		return _errorText;
	}
}
