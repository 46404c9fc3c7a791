/*
 * Hosts an in-app browser fragment and keeps the same fragment object across activity recreation.
 * On first creation it adds a new fragment under the tag "browser_fragment". On recreation it
 * looks that fragment up in the saved bundle, where onSaveInstanceState stored it under the same
 * key. It adds a fresh fragment only if that lookup yields null.
 */
package is.today.restaurants;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import is.today.restaurants.utils.DpsFragmentActivity;
import is.today.restaurants.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {
    // region Members
    private Fragment _fragment = null;
    // endregion

    // region LifeCycle Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903042);

        // First time creating activity
        if (savedInstanceState == null) {
            addFragment();
        } else {
            // Try restoring existing fragment from bundle
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

            // If fragment doesn't exist in bundle, recreate it
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    private void addFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the instance lets the fragment survive configuration changes, so the lookup in
        // onCreate can find the same object.
        _fragment.setRetainInstance(true);
        t.add(R.id.browser_fragment_container, _fragment, "browser_fragment");
        t.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment != null) {
            // Attempt to save current fragment
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
    // endregion
}
