/*
 * Shows an indeterminate, cancelable signing-in spinner. When the user cancels it, it hands
 * control back to the AuthenticationFragment set through setAuthFragment, which detaches its
 * handler and clears its progress flag.
 */
package is.today.restaurants.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import is.today.restaurants.R;

/**
 * A DialogFragment wrapper for a Dialog with an indeterminate ProgressBar.
 * 
 */
public class AuthProgressDialog extends DialogFragment
{
	/**
	 * This reference is not kept across recreation, so AuthenticationFragment.onResume sets it
	 * again.
	 */
	private AuthenticationFragment _fragment;
	
	public AuthProgressDialog()
	{
		_fragment = null;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle bundle){
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.signing_in));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
	}
	
	@Override
	public void onCancel(final DialogInterface dialog){
		// setAuthFragment must be called first, because the field starts null.
		_fragment.cleanupAfterDialog();
	}
	
	public void setAuthFragment(final AuthenticationFragment fragment)
	{
		_fragment = fragment;
	}
}
