package is.today.restaurants.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.gesture.FolioViewGestureListener;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.folioview.gesture.VisibilityOverrider;
import is.today.restaurants.jsapi.JsApiMediator;
import is.today.restaurants.jsapi.ReadingApiMediator;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.web.DpsWebChromeClient;
import is.today.restaurants.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * A basic implementation of the IContent interface. Supports basic methods
 * including pause/resume and scaling. Handles loading/unloading the page from
 * here.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

	protected DpsWebViewGestureListener _localGestureListener = null;
	protected IContentLifecycle _lifecycleDelegate = null;

	protected boolean _scaleContentToFit = true;
	protected boolean _useTransparentBackground = false;
	protected boolean _userInteractionEnabled = true;

	protected Uri _uri = null;
	protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
	protected boolean _hasLoaded = false;
	protected boolean _loadCompleted = false;

	@Inject protected SignalFactory _signalFactory;
	@Inject protected FolioViewGestureDetector _centralGestureDetector;
	@Inject protected FolioViewGestureListener _centralGestureListener;
	@Inject protected BackgroundExecutor _backgroundExecutor;
	@Inject protected NetworkUtils _networkUtils;
	@Inject WebViewUtils _webViewUtils;
	protected final ActivityLifecycleService _activityLifecycleService;

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			// Only react to folio activities.
			if(activity instanceof FolioActivity) {
				onResume();
			}
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			// Only react to folio activities.
			if(activity instanceof FolioActivity) {
				onPause();
			}
		}
	};

	private Runnable _replayToCentral = new Runnable() {
		@Override
		public void run() {
			if(!_downReturned) {
				for(MotionEvent event : _motionEventCache) {
					DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
					_centralGestureDetector.onTouchEvent(event);
				}
			}
		}
	};

	// Data used for routing events on ICS.
	protected boolean _hasSentDownToWebView = false;
	protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	private float _latestX;
	private float _latestY;
	private volatile boolean _downReturned;
	private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
	private int _numUnansweredEvents = 0;
	private final GestureMotionState _gestureMotionState = new GestureMotionState();
	private final int[] _viewLocation = new int[2];

	public DpsAbstractWebView(final Context context, final String articleUri, final ActivityLifecycleService activityLifecycleService) {
		super(context);

		// Notify dagger.
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

		_activityLifecycleService = activityLifecycleService;

		// Configure our html viewing settings.
		initViews(articleUri);
		
		_localGestureListener = new DpsWebViewGestureListener(this);
	}

	// Toggles hardware acceleration when the keyboard is accepting text.
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Only on KitKat+ and while the content is in view.
		if(Build.VERSION.SDK_INT >= 19) {
			if(IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				if(imm != null && imm.isAcceptingText()) {
					DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
			}
		}
		return super.onCreateInputConnection(outAttrs);
	}

	/*
		Handling touch events routing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Report an unchanged scroll position so the WebView refreshes its drawing.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
		// The _loadCompleted check prevents users from interacting with webviews that 
		// haven't been completely loaded yet.
		if (_userInteractionEnabled && _loadCompleted) {
			int action = event.getActionMasked();

			// Ignore a new down event while the viewer is already handling a pointer.
			if (!(_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)) {
				if (action == MotionEvent.ACTION_POINTER_DOWN) { // A second pointer went down.
					setGestureTarget(GestureTarget.WEBVIEW);
					if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						// Cancel the last down event so we can replay the focal point of the multi-touch.
						MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancelEvent);

						// Replay focal point of the multi-touch.
						super.onTouchEvent(_latestDownEvent);
					}
				}

				// Current on-screen location of the view.
				final int[] location = new int[2];
				getLocationOnScreen(location);

				if (action == MotionEvent.ACTION_DOWN) {
					_centralGestureDetector.setDpsHandlingPointer(true);
					resetGestureState(event, location);
				} else if (action == MotionEvent.ACTION_UP) {
					_centralGestureDetector.setDpsHandlingPointer(false);

					setLatestUpEvent(MotionEvent.obtain(event));
				} else if(action == MotionEvent.ACTION_CANCEL) {
					_centralGestureDetector.setDpsHandlingPointer(false);
				}

				// ICS Gesture routing
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// Only route while no target has won the gesture yet.
					if(getGestureTarget() == GestureTarget.UNKNOWN) {
						// Too many unanswered events; decide by whether the WebView can scroll.
						if (_numUnansweredEvents > 3) {
							DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");

							if (canWebViewScroll(Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX()),
									Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY()))) {
								setGestureTarget(GestureTarget.WEBVIEW);
							} else {
								setGestureTarget(GestureTarget.CENTRAL);
								// Replay all of the cached events in order.
								for (MotionEvent cachedEvent : _motionEventCache) {
									DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, cachedEvent.getRawX(), cachedEvent.getRawY());
									_centralGestureDetector.onTouchEvent(cachedEvent);
								}

								// Simulate a cancel event to let webView realize it's missed events.
								if (_latestDownEvent != null) {
									final MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
									cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
									consumeTouchEvent(cancelEvent);
								}
							}
						} else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
							postDelayed(_replayToCentral, 100l);
						}

						if (!_downReturned) {
							_numUnansweredEvents++;
							_motionEventCache.add(MotionEvent.obtain(event));
						}
					}
				}

				// Store latest x,y
				_latestX = event.getRawX();
				_latestY = event.getRawY();

				// Send to correct target.
				DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
				routeEvent(event);

				// The event was handled.
				return true;
			}
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled , _loadCompleted);
		}

        // We didn't handle the event.
		return false;
	}

	/*
		Other class methods
	 */

	@Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean isSupported = layerType == View.LAYER_TYPE_HARDWARE || layerType == View.LAYER_TYPE_SOFTWARE;
		if(isSupported) {
			super.setLayerType(layerType, null);
		}
		return isSupported;
	}

	/*
		IContent Methods
	 */

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// HTML doesn't estimate memory (yet).
		return 0;
	}

	@Override
	public boolean actingVisible() {
		// HTML is always acting visible (yet).
		return true;
	}

	/*
		IScalableContent Methods
	 */

	@Override
	public void setScalingFactor(float scalingFactor, float minFactor,  Rect scrollContentBounds, boolean hasScaled) {
		// On Ice Cream Sandwich, switch to software rendering once the content is scaled.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Float.compare(scalingFactor, minFactor) != 0) {
			if(getLayerType() != View.LAYER_TYPE_SOFTWARE) {
				// Shut it off when scaling happens.
				DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

	/*
		Getters / setters
	 */

	public MotionEvent retrieveLatestDownEventForConsumption() {
		final MotionEvent latestDownEvent = getLatestDownEvent();
		setLatestDownEvent(null);
		return latestDownEvent;
	}

	public MotionEvent retrieveLatestUpEventForConsumption() {
		final MotionEvent latestUpEvent = getLatestUpEvent();
		setLatestUpEvent(null);
		return latestUpEvent;
	}

	public float getLatestX() {
		return _latestX;
	}

	public float getLatestY() {
		return _latestY;
	}

	public void setDownReturned(boolean downReturned) {
		_downReturned = downReturned;
		removeCallbacks(_replayToCentral);
	}

	public void consumeTouchEvent(MotionEvent event) {
		if(event != null) {
			super.onTouchEvent(event);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
		}
	}

	public boolean isOffsetX() {
		return getScrollX() > 0;
	}

	public boolean isOffsetY() {
		return getScrollY() > 0;
	}

	public boolean isUserInteractionEnabled() {
		return _userInteractionEnabled;
	}

	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
	}

	public MotionEvent getLatestDownEvent() {
		return _latestDownEvent;
	}

	/*
		Compute scroll info methods
	 */
	/**
	 * @link WebView.computeVerticalScrollExtent()
	 */
	public int getVerticalScrollExtent() {
		return computeVerticalScrollExtent();
	}

	/**
	 * @link WebView.computeVerticalScrollOffset()
	 */
	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}

	/**
	 * @link WebView.computeVerticalScrollRange()
	 */
	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	/**
	 * @link WebView.computeHorizontalScrollExtent()
	 */
	public int getHorizontalScrollExtent() {
		return computeHorizontalScrollExtent();
	}

	/**
	 * @link WebView.computeHorizontalScrollOffset()
	 */
	public int getHorizontalScrollOffset() {
		return computeHorizontalScrollOffset();
	}

	/**
	 * @link WebView.computeHorizontalScrollRange()
	 */
	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	/*
		Basic loading methods
	 */
	/**
	 * Loads the content URI into the web view if it has not been loaded yet.
	 * 
	 */
	public boolean loadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

		// Allow zooming in all cases.
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);

		boolean result = false;

		if(!_hasLoaded) {
			// Fit the content to the view.
			if (_scaleContentToFit) {
				getSettings().setLoadWithOverviewMode(true);
				getSettings().setUseWideViewPort(true);
			}
			
			// Transparency of background.
			if (_useTransparentBackground) {
				setBackgroundColor(Color.TRANSPARENT);
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// Use software rendering on this version.
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}

			if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
				// Append the named anchor, if any, as the fragment.
				Uri.Builder uriBuilder = _uri.buildUpon();
				uriBuilder.encodedFragment(_namedAnchor.getAndSet(null)); // encodedFragment will bypass the encoding

				final String uri = uriBuilder.build().toString();
				DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);

				loadUrl(uri);
				_hasLoaded = true;
			}

			// Listen to activity pause/resume.
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
			_activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
			result = true;
		}

		makeVisible();

		// Mark the content as fully ready.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		return result;
	}

	public void forceNextReload() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded , _uri);
		_hasLoaded = false;
	}

	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded , _uri);
		// Block visibility while unloaded.
		_lifecycleDelegate.addVisibilityBlocker(this);

		// Unload the webview.
		loadUrl("about:blank");

		_hasLoaded = false;
		_loadCompleted = false;

		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

		// Disconnect from Activity lifecycle events.
		_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		_activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
	}

	public void onPageFinished() {
		_loadCompleted = true;
	}

	void makeVisible() {
		// Remove the visibility blocker.
		_lifecycleDelegate.removeVisibilityBlocker(this);

		// Report an unchanged scroll position so the WebView refreshes its drawing.
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}

	/*
		View Setup
	 */

	@SuppressLint("NewApi")
    void initViews(String articleUri) {
		_webViewUtils.applyViewerConfig(this);

		if (Build.VERSION.SDK_INT >= 16) {
			// file:// pages may read file:// content, such as an article's own files, but no other origin.
			getSettings().setAllowUniversalAccessFromFileURLs(false);
			getSettings().setAllowFileAccessFromFileURLs(true);
		}

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
		this.addJavascriptInterface(
				new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), articleUri),
				"_adobedps_native_overlay");

		setWebViewClient(new DpsWebViewClient());
		setWebChromeClient(new DpsWebChromeClient());
	}

	private void setLatestDownEvent(MotionEvent latestDownEvent) {
        _latestDownEvent = latestDownEvent;
	}

	private MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	private void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
	}

	/*
		Routing of events between the viewer and the WebView.
	 */

	private void routeEvent(final MotionEvent event) {
		if(_gestureTarget == GestureTarget.CENTRAL) {
			// This routing determines which target wins the gesture, but order of these conditions matters.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				getLocationOnScreen(_viewLocation);

				// Determine the direction of the event.
				// Invariant: The offsets ensure that the gesture 
				// direction is measured relative to the time of gesture start.
				if(_viewLocation[0] < _gestureMotionState.prevXPos) {
					_gestureMotionState.direction = Direction.LEFT;
				} else if(_viewLocation[0] > _gestureMotionState.prevXPos) {
					_gestureMotionState.direction = Direction.RIGHT;
				}

				// Determine whether the gesture should move the WebView contents.
				if(_gestureMotionState.direction == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
						_viewLocation[0] <= _gestureMotionState.offsetXPos) {
					if(willWebViewScroll(_gestureMotionState)) {
						setGestureTarget(GestureTarget.WEBVIEW);
					}
				} else if(_gestureMotionState.direction == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
						_viewLocation[0] >= _gestureMotionState.offsetXPos) {
					if(willWebViewScroll(_gestureMotionState)) {
						setGestureTarget(GestureTarget.WEBVIEW);
					}
				}

				_gestureMotionState.prevXPos = _viewLocation[0];
			}

			if (_gestureTarget == GestureTarget.CENTRAL) {
				sendToCentral(event);

				// Also forward ACTION_UP or ACTION_CANCEL events to the WebView.
				if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					super.onTouchEvent(event);
				}
			} else {
				// The WebView won the gesture.
				super.onTouchEvent(event);
			}
		} else {
			super.onTouchEvent(event);
		}
	}

	private void sendToCentral(final MotionEvent event) {
		final float localX = event.getX();
		final float localY = event.getY();
		event.setLocation(event.getRawX(), event.getRawY());
		_centralGestureDetector.onTouchEvent(event);
		event.setLocation(localX, localY);
	}

	/**
	 * Whether the WebView can scroll along the dominant axis of the given delta.
	 */
	private boolean canWebViewScroll(int deltaX, int deltaY) {
		final boolean canScroll;
		final float slope;

		if(deltaX != 0) {
			slope = Math.abs((float) deltaY / (float) deltaX);
		} else
			if(deltaY != 0) {
				slope = Float.MAX_VALUE;
			} else {
				slope = 1f;
			}

		// Based on the slope of the gesture, determine if the WebView can scroll.
		if(slope > 1f) {
			final int vScrollOffset = getVerticalScrollOffset();

			// The gesture is in the y-axis. Determine direction of gesture, then based on scroll ability.
			if (deltaY < 0) { // Gesture direction is upward.
				if (vScrollOffset > 0) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
					canScroll = true;
				} else {
					canScroll = false;
				}
			} else if (deltaY > 0) { // Gesture directon is downward.
				final int vScrollExtent = getVerticalScrollExtent();
				final int vScrollRange = getVerticalScrollRange();
				if ((vScrollExtent + vScrollOffset) < vScrollRange) {
					int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
					if (availableY > 0) {
						DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", (availableY));
						canScroll = true;
					} else {
						canScroll = false;
					}
				} else {
					canScroll = false;
				}
			} else {
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
				// We can't shift any further if dY=0 but slope is > 1.
				canScroll = false;
			}
		} else {
			final int hScrollOffset = getHorizontalScrollOffset();

			// The gesture is in the x-axis. Determine direction of gesture, then based on scroll ability.
			if (deltaX < 0) { // Gesture direction is leftward.
				if (hScrollOffset > 0) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
					canScroll = true;
				} else {
					canScroll = false;
				}
			} else if (deltaX > 0) { // Gesture directon is rightward.
				final int hScrollExtent = getHorizontalScrollExtent();
				final int hScrollRange = getHorizontalScrollRange();
				if ((hScrollExtent + hScrollOffset) < hScrollRange) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", (hScrollRange - (hScrollExtent + hScrollOffset)));
					canScroll = true;
				} else {
					canScroll = false;
				}
			} else {
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
				// We can't shift any further if dX=0 but slope is < 1.
				canScroll = false;
			}
		}

		return canScroll;
	}

	private void resetGestureState(MotionEvent event, int[] location) {
		// Recycle the previous up event.
		MotionEvent oldUpEvent = getLatestUpEvent();
		setLatestUpEvent(null);
		if(oldUpEvent != null) {
			oldUpEvent.recycle();
		}

		// Cache this down event.
		MotionEvent oldDownEvent = getLatestDownEvent();
		setLatestDownEvent(MotionEvent.obtain(event));
		if(oldDownEvent != null) {
			oldDownEvent.recycle();
		}

		// Report an unchanged scroll position so the WebView refreshes its drawing.
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

		_hasSentDownToWebView = false;
		setGestureTarget(GestureTarget.UNKNOWN);

		// Reset availability indicator of down events.
		_downReturned = false;

		// Cleanup
		_numUnansweredEvents = 0;
		_motionEventCache.clear();
		_gestureMotionState.reset();
	}

	/**
	 * Installs the reading API bridge when enabled, otherwise the plain JS API bridge.
	 * 
	 * @param apiEnabled true if enabled.
	 */
    protected void setReadingApiEnabled(boolean apiEnabled) {
		if(apiEnabled) {
			addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
		} else {
			addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
		}
	}

	/**
	 * This will return whether the WebView should be interacted with the current touch events.
	 * @param gestureMotionState GestureMotionState the gestureMotionState for the WebView
	 * @return bool Whether the WebView can still scroll based on the current event.
	 */
	private boolean willWebViewScroll(final GestureMotionState gestureMotionState){
		boolean willScroll = false;
		int rightOverhang = computeHorizontalScrollRange();
		int width = getWidth();
		int scrollX = getScrollX();

		if(gestureMotionState.direction == Direction.LEFT) {
			if(width + scrollX != rightOverhang) {
				willScroll = true;
			}
		} else if(gestureMotionState.direction == Direction.RIGHT){
			if(scrollX != 0) {
				willScroll = true;
			}
		}

		return willScroll;
	}

	/*
		 Container classes
	 */

	private class GestureMotionState {
		public int offsetXPos = 0;
		public int prevXPos = 0;

		// The direction the finger is moving, not the WebView scroll direction.
		public Direction direction = Direction.NONE;

		public void reset() {
			getLocationOnScreen(_viewLocation);
			_gestureMotionState.offsetXPos = _viewLocation[0];
			_gestureMotionState.prevXPos = _viewLocation[0];
			direction = Direction.NONE;
		}
	}

	private enum Direction {
		NONE, LEFT, RIGHT
	}
}
