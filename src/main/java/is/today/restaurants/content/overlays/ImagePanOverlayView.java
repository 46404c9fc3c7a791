/*
 * Builds a pannable, zoomable view of one overlay image inside a 2D scroll view. The constructor
 * injects dependencies, picks the asset and starting viewport for the given orientation, and wraps
 * a raster asset in one AssetView or a PDF asset in a CrossfadeView of two AssetViews. It then
 * sizes the scroll view, sets zoom limits and computes the initial scroll position. The overlay
 * starts disabled, with its content hidden and locked; a single tap enables it, and a double tap
 * or loss of focus resets it. Lifecycle events are passed on to the inner content view.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.AssetView;
import is.today.restaurants.content.CrossfadeView;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.ImagePanOverlay;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {
	@Inject ViewFactory _viewFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject RendererFactory _rendererFactory;
	
	private final ImagePanOverlay _overlay;
	private final Article _article;
	private final ScrollView2D _scrollView;
	private final IContent _contentView;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	private final boolean _scalingEnabled;
	private final int _initialScrollX;
	private final int _initialScrollY;

	public ImagePanOverlayView(final Context context,
			final Article article,
			final ImagePanOverlay overlay,
			final Orientation orientation,
			SignalFactory factory) {
		if (context == null || article == null || overlay == null || orientation == null) {
			throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
		}

		// Must run before the injected factories and utils are used below, or they would still be
		// null.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;

		Asset innerAsset;
		Rect innerAssetClipRect;

		if (orientation == Orientation.LANDSCAPE) {
			innerAsset = _overlay.landscapeAsset;
			// With no initial viewport the clip rect covers the whole asset, so the whole image is
			// treated as the starting view.
			innerAssetClipRect = _overlay.landscapeInitialViewport != null
				? _overlay.landscapeInitialViewport
				: new Rect(0, 0, innerAsset.size.width, innerAsset.size.height);
		} else if (orientation == Orientation.PORTRAIT) {
			innerAsset = _overlay.portraitAsset;
			innerAssetClipRect = _overlay.portraitInitialViewport != null
				? _overlay.portraitInitialViewport
				: new Rect(0, 0, innerAsset.size.width, innerAsset.size.height);
		} else {
			throw new IllegalArgumentException("Unexpected orientation: " + orientation);
		}

		if (innerAsset instanceof RasterAsset) {
			_contentView = new AssetView(context,
					innerAsset,
					_rendererFactory.rendererForAsset(article, innerAsset),
					LoadPriority.ContentType.OVERLAY,
					factory);
		} else if (innerAsset instanceof PdfAsset) {
			// A PDF gets two renderers of the same asset, one with the ordinary renderer and one
			// built for the viewport, and the crossfade view holds both.
			final AssetView imageView = new AssetView(context,
					innerAsset,
					_rendererFactory.rendererForAsset(article, innerAsset),
					LoadPriority.ContentType.OVERLAY,
					factory);
			final AssetView viewportImageView = new AssetView(context,
					innerAsset,
					_rendererFactory.rendererForPdfAsset(article, (PdfAsset) innerAsset, true, true),
					LoadPriority.ContentType.OVERLAY_VIEWPORT,
					factory);

			_contentView = new CrossfadeView(context,
					LoadPriority.ContentType.OVERLAY,
					null,
					imageView,
					viewportImageView,
					factory,
					200);
		} else {
			throw new IllegalArgumentException("Unhandled asset type " + innerAsset);
		}

		// Each visibility event is handled here first and then forwarded to the content's own
		// delegate; focus is not forwarded, unfocus disables and resets the overlay, and the ready
		// state is reported as FULL whatever the content's load state.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, factory) {
			public void onInView()   {
				super.onInView();
				_contentView.getLifecycleDelegate().onInView();
			}
			
			public void onNear(int viewCount, WindowLocation location) {
				super.onNear(viewCount, location);
				_contentView.getLifecycleDelegate().onNear(viewCount, location);
			}
		
			public void onFar(int viewCount, WindowLocation location) {
				super.onFar(viewCount, location);
				_contentView.getLifecycleDelegate().onFar(viewCount, location);
			}

			public void onOutside()  {
				super.onOutside();
				_contentView.getLifecycleDelegate().onOutside();
			}
			public void onExitFar() { 
				super.onExitFar(); 
				_contentView.getLifecycleDelegate().onExitFar();
			}
			public void onFocus()    { 
				super.onFocus(); 
			}
			public void onUnfocus()  { 
				super.onUnfocus(); 
				setOverlayEnabled(false);
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};

		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

		final Rect overlayDisplayRect = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

		final float overlayDisplayRectWidth = overlayDisplayRect.width();
		final float overlayDisplayRectHeight = overlayDisplayRect.height();

		// Ratio of asset size to display size per axis; for example, a 2000x1000 asset in a
		// 500x500 display gives 4 and 2.
		final float scrollWindowWidth    = (float)innerAsset.size.width / overlayDisplayRectWidth;
		final float scrollWindowHeight   = (float)innerAsset.size.height / overlayDisplayRectHeight;

		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayDisplayRect.width(), scrollWindowWidth, overlayDisplayRect.height(), scrollWindowHeight);
		
		// The larger of display/asset per axis is the smallest scale at which the image still
		// covers the display on both axes; for the example above, max(0.25, 0.5) = 0.5.
		final float minimumScaleLevelToFillImage = Math.max(
			overlayDisplayRectWidth / (float)innerAsset.size.width,
			overlayDisplayRectHeight / (float)innerAsset.size.height
		);
		final float minimumInitialZoomLevelToFill = Math.min(minimumScaleLevelToFillImage, 1.0f);
		// Initial zoom is the scale at which the clip rect fills the display, clamped between the
		// minimum and 1; with a 1000x1000 clip in the 500x500 display, max(0.5, 0.5) gives 0.5.
		final float initialZoomLevelToFill = Math.min(Math.max(minimumInitialZoomLevelToFill,  Math.max(overlayDisplayRectWidth / (float)innerAssetClipRect.width(), overlayDisplayRectHeight / (float)innerAssetClipRect.height())), 1.0f);

		_scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(innerAsset.size.width, innerAsset.size.height));
		// The minimum becomes exactly 1 when the asset is no larger than the display on at least
		// one axis; zooming is then disabled, since the only allowed scale is 1.
		_scalingEnabled = minimumInitialZoomLevelToFill != 1.0f;
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(minimumInitialZoomLevelToFill, 1.0f, initialZoomLevelToFill, true);
		_scrollView.setDoubletapEnabled(false);

		// compute initial scroll position based on anchor point, scale, and offset
		_initialScrollX = (int)(innerAssetClipRect.left + (overlayDisplayRectWidth * _overlay.anchorPoint.x * (initialZoomLevelToFill - 1.0f)));
		_initialScrollY = (int)(innerAssetClipRect.top + (overlayDisplayRectHeight * _overlay.anchorPoint.y * (initialZoomLevelToFill - 1.0f)));

		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);
		
		_scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// Only a hidden overlay is woken by a tap; returning false otherwise leaves the
				// tap to the scroll view.
				if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
					setOverlayEnabled(true);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// Built-in double-tap zoom is turned off above, so a double tap is free to
				// collapse a visible overlay.
				if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
					setOverlayEnabled(false);
					return true;
				}
				return false;
			}			
		});
		
		// Starting disabled also scrolls to the initial position computed above.
		setOverlayEnabled(false);
	}
	
	/**
	 * Enabling restores scaling only if the asset can be zoomed. Disabling hides the content,
	 * locks scrolling and zooming, resets the scale, and ends any running animation before jumping
	 * back to the stored initial position.
	 */
	private void setOverlayEnabled(boolean enabled) {
		if (enabled) {		
			_scrollView.getContentView().setVisibility(View.VISIBLE);
			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
		} else {
			_scrollView.getContentView().setVisibility(View.INVISIBLE);
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);
			_scrollView.setScaleToDefault();
			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);	
		}
	}
	
	@Override
	public View getView() {
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Layer type and memory estimate come from the inner content view, not the scroll view
		// around it.
		return _contentView.setLayerType(layerType);
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState valueToEstimate) {
		return _contentView.getMemoryEstimate(valueToEstimate);
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}
}
