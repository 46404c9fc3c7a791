/*
 * A web view that renders one webview overlay of a folio article. It copies the overlay's uri,
 * fit, transparency and interaction flags into the inherited web view state and creates a
 * lifecycle delegate that handles autostart. Analytics go through an OverlayTracker, which is
 * stopped when content unloads. Zoom arrives through setScalingFactor, which scales the view about
 * its top-left corner and shrinks its layout size by the same ratio, while scroll calls are
 * dropped during a pinch.
 */
package is.today.restaurants.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory;
import is.today.restaurants.content.overlays.IOverlayDataStore;
import is.today.restaurants.content.overlays.IOverlayView;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.model.Article;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {

	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article _article;
	
	private float _localScalingFactor;
	private int _origHeight;
	private int _origWidth;

	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	
	public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore dataStore, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		super(context, overlay.id, activityLifecycleService);
		
		_tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
		_overlay = overlay;
		_article = article;
		
		_uri							= _overlay.uri;
		_scaleContentToFit				= _overlay.scaleContentToFit;
		_useTransparentBackground		= _overlay.useTransparentBackground;
		_userInteractionEnabled			= _overlay.userInteractionEnabled;

		// Skipped when the overlay has no description, so the view keeps its default one.
		if (_overlay.contentDescriptionForAutomation != null) {
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
				this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, 
				activityLifecycleService, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);

		// The reading API is switched on only for overlays flagged as trusted content.
		setReadingApiEnabled(_overlay.isTrustedContent);

		// With the pivot at the top-left corner, scaling grows the view right and down from its
		// layout origin, which matches the layout-size compensation in setScalingFactor.
		setPivotX(0);
		setPivotY(0);		
	}
	
	/* === OVERLAY === */
	public WebviewOverlay getFolioOverlay() {
		return _overlay;
	}

	/* (non-Javadoc)
	 * @see is.today.restaurants.analytics.overlays.ITrackableOverlay#getTracker()
	 */
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public void unloadContent() {
		super.unloadContent();
		_tracker.trackStop();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	/* (non-Javadoc)
	 * @see is.today.restaurants.content.overlays.IOverlayView#getArticle()
	 */
	@Override
	public Article getArticle() {
		return _article;
	}
	
	/* === OVERRIDES === */
	@Override
	public void scrollBy(int x, int y) {
		// Ignored while a pinch is in progress so that zooming does not also move the content.
		if(!_centralGestureDetector.isScaling()) {
			super.scrollBy(x, y);
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if(!_centralGestureDetector.isScaling()) {
			super.scrollTo(x, y);
		}
	}

	@Override
	public void setScalingFactor(float base, float factor, Rect baseViewport, boolean fireImmediate) {
		super.setScalingFactor(base, factor, baseViewport, fireImmediate);
		
		final float previousFactor = _localScalingFactor;
		// The view's own zoom is the ratio of the requested factor to the base, e.g. base 2 and
		// factor 3 give 1.5; the field starts at 0, so the first call with a nonzero factor
		// applies.
		_localScalingFactor =  factor / base;
		
		if(Float.compare(_localScalingFactor, previousFactor) != 0) {

			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);
			
			if(getLayoutParams() != null) {
				
				// store original h and w
				if(_origHeight < 1) {
					_origHeight = getLayoutParams().height;						
				}
				if(_origWidth < 1) {
					_origWidth	= getLayoutParams().width;
				}
				
				// Dividing by the scale keeps the drawn size equal to the original: a 300 px tall
				// view at scale 1.5 gets layout height 200, which setScaleY then draws as 300.
				getLayoutParams().height	= Math.round(_origHeight / _localScalingFactor);
				getLayoutParams().width		= Math.round(_origWidth / _localScalingFactor);

			}

		}
	}

	/**
	 * The empty body means the inherited viewport handling does not run; this view's sizing comes
	 * only from setScalingFactor.
	 */
	@Override
	public void setViewportWhenScaled(Rect viewportRect, boolean fireImmediate) {
	}
}
