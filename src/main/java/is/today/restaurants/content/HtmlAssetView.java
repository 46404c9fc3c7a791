/*
 * Web view content that shows an HTML asset's URI, starts hidden behind a visibility blocker it
 * adds for itself, and reports scroll position and content height to an optional analytics
 * tracker. The constructor checks the asset, sets inherited web view options and builds its
 * lifecycle delegate from the injected factory. Analytics is wired by setAnalyticsContentTracker,
 * fed by invalidate and onScrollChanged, and cut off by detachAnalyticsContentTracker;
 * navToNamedAnchor must be called on the main thread.
 */
package is.today.restaurants.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import is.today.restaurants.analytics.AnalyticsFolioController;
import is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.CalledFromWrongThreadException;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView
    extends DpsAbstractWebView
    implements IScalableContent {

  private final Asset _asset;
  private final LoadPriority.ContentType _contentType;
  private AnalyticsFolioController _analyticsContentTracker;
  /**
   * Set when a tracker is attached and cleared after the first height report, so the height is
   * sent at most once per attach.
   */
  private boolean _shouldNotifyContentHeightChanges;

  @Inject
  NetworkUtils _networkUtils;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

  /**
   * Constructor for HTML asset view
   * @param context context for this view
   * @param asset asset to manage
   * @param contentType type of content to be delay-loaded
   */
  public HtmlAssetView(final Context context, final Asset asset, final LoadPriority.ContentType contentType, final String namedAnchor, final boolean readingApiEnabled, final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService) {
    super(context, "HTMLArticle", activityLifecycleService);
    // Throws IllegalArgumentException when the asset or its size is null.
    if (asset == null) {
      throw new IllegalArgumentException("Asset is null");
    }
    if (asset.size == null) {
      throw new IllegalArgumentException("Asset size is null");
    }

    _asset = asset;
    _contentType = contentType;
    _namedAnchor.set(namedAnchor);
    _uri = _asset.uri;
    _scaleContentToFit = true;
    _useTransparentBackground = false;
    _userInteractionEnabled = true;
    // _contentLifecycleDelegateFactory must already be injected when this runs, or this throws
    // NullPointerException.
    _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);

    // Start with a visibility blocker so that the asset is not yet visible when it is added.
    _lifecycleDelegate.addVisibilityBlocker(this);

    setReadingApiEnabled(readingApiEnabled);
  }

  @Override
  public void setViewportWhenScaled(final Rect viewPortRect_txlViewCoords, boolean forceRefresh) {
    // Not supported by the web view...
  }

  /**
   * Navigate to a named anchor in the web view.
   */
  @SuppressLint("NewApi")
  public void navToNamedAnchor(String anchor) {
    // Throws CalledFromWrongThreadException off the main thread.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must be called on main/ui thread");
    }

    // Escape the anchor so it stays inside the JavaScript string literal
    String escapedAnchor = anchor == null ? null : anchor.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");

    // evaluateJavascript() is only available from KitKat on
    int sdk = Build.VERSION.SDK_INT;
    // Example: an anchor of sec"1 is escaped to sec\"1, giving the script
    // window.location.hash="sec\"1"; a null anchor appears in the script as the text null.
    if (sdk < Build.VERSION_CODES.KITKAT) {
      loadUrl("javascript:window.location.hash=\"" + escapedAnchor + "\";");
    } else {
      // The result callback is null, so the script's return value is discarded.
      evaluateJavascript("window.location.hash=\"" + escapedAnchor + "\";", null);
    }
  }

  /**
   * A new controller replaces any previous one, and the flag re-arms the one-time height report.
   */
  public void setAnalyticsContentTracker(AnalyticsFolioController controller, final boolean shouldNotifyContentHeightChanges) {
    _analyticsContentTracker = controller;
    _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    if (_analyticsContentTracker != null) {
      if (_shouldNotifyContentHeightChanges) {
        int contentHeight = getContentHeight();
        int contentDisplayHeight = getHeight();

        // Example: content height 2400 and view height 800 are reported once; a 0 from either
        // waits for a later invalidate.
        if (contentHeight > 0 && contentDisplayHeight > 0) {
          _shouldNotifyContentHeightChanges =  false;
          _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, contentDisplayHeight);
        }
      }
    }
  }

  @Override
  public void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    if (_analyticsContentTracker != null) {
      // Only the vertical offset y is reported.
      _analyticsContentTracker.markPageViewedForHtmlContent(y);
    }
  }

  /**
   * Clearing both stops scroll reports and any pending height report.
   */
  public void detachAnalyticsContentTracker() {
    _analyticsContentTracker = null;
    _shouldNotifyContentHeightChanges = false;
  }
}
