/*
 * Shows a web page inside the app with a custom navigation strip in the activity's action bar.
 * onCreateView inflates the layout once and configures the WebView for zoomable wide-viewport
 * pages. It sets a client from the injected factory and loads the page named by the activity
 * intent's "url" extra; later calls return the cached view. The chrome client's progress callback
 * drives updateProgress and updateNavigationButtons, which keep the progress bar, the
 * cancel/refresh icon and the enabled state of back/forward in step with the WebView.
 * updateActionBar reads _webView and _progressBar, so it must run after both are assigned.
 */
package is.today.restaurants.webview;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Fragment showing the URL passed in the activity's "url" extra in a WebView,
 * with back, forward, cancel/refresh and open-externally buttons in the action bar.
 */

public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;

    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A View can have only one parent and adding one that already has a parent throws, so the
        // cached view is detached before the fragment manager attaches it again.
        if (_containerView != null) {
            // Reuse the existing view; detach it from its old parent first.
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            // The action bar strip is inflated anew here, so the button fields are rebound to
            // fresh views while the WebView and its history survive.
            updateActionBar(inflater);
            return _containerView;
        }

        _containerView = (ViewGroup) inflater.inflate(R.layout.in_app_browser, null);

        _webView = (WebView) _containerView.findViewById(R.id.browser_web_view);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.progress_bar);

        updateActionBar(inflater);

        // So the HTML renders from its meta and is zoomable.
        _webViewUtils.applyViewerConfig(_webView);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        Intent intent = getActivity().getIntent();
        // Precondition: the hosting activity's intent must carry extras with a "url" string.
        _url = intent.getExtras().getString("url");

        _webView.loadUrl(_url);

        return _containerView;
    }

    private void updateActionBar(LayoutInflater inflater) {
        // Update the Action Bar for showing the navigation
        ActionBar actionBar = getActivity().getActionBar();
        // setDisplayOptions with 0 and a mask clears only the masked bit, so these two calls hide
        // home and title and leave other options as they were.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);
        final View navigationView = inflater.inflate(R.layout.in_app_browser_actionbar_navigation, null);
        actionBar.setCustomView(navigationView);

        _backButton = (ImageButton) navigationView.findViewById(R.id.back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) navigationView.findViewById(R.id.forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // Called only after both navigation buttons are assigned, since it sets their enabled
        // state.
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) navigationView.findViewById(R.id.cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Runs after _cancelRefreshButton is assigned, because updateProgress swaps that button's
        // icon.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) navigationView.findViewById(R.id.external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A progress of 100 means the page has finished loading and the icon shows refresh, so
            // the tap reloads; any lower value means a load is running and the icon shows cancel,
            // so it stops.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _webView.goBack();
            // The buttons are updated at once; the chrome client updates them again as the page
            // reloads.
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Uses the WebView's current URL rather than _url, so after in-page navigation the
            // external handler receives the page on screen.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private void updateNavigationButtons() {

        // Enable and disable the buttons depending on the navigation of the web browser.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {

        // Update the progress bar in the web browser
        if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
        }
        _progressBar.setProgress(progress);
        if (progress == 100) {
            _progressBar.setVisibility(ProgressBar.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
        }
    }

    private final WebChromeClient _webChromeClient =  new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            updateProgress(newProgress);
            // Navigation state is refreshed with progress because the back/forward history changes
            // as each new page loads.
            updateNavigationButtons();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers pause and resume arriving when onCreateView has not yet built the
        // WebView.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
