package is.today.restaurants.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.utils.UiUtils;
import is.today.restaurants.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A frame that scrolls and zooms content made of equal chunks (the articles of a folio, the pages of an article, or
 * a single image). Children are added with unscaled {@link android.widget.RelativeLayout.LayoutParams} (size plus
 * left/top margins) and go into an inner content view, which measures and places them at the current scale.
 * Children that are {@link IScalableContent} are told the scale and the visible part of the content.
 * <p>
 * The view does not consume touches itself: the folio's gesture listener finds it under a touch and drives it
 * through {@link #getOnGestureListener()}, {@link #getOnDoubleTapListener()} and the scale callbacks. A drag only
 * consumes what fits inside the scrollable range, so the rest can move an enclosing scroll view (an article scrolls
 * vertically inside the horizontally paging folio). Flings and drag ends snap to chunks along the snapping axes,
 * using the OverScroller made by {@link ScrollerFactory}.
 * <p>
 * Scale: {@link #setScalingFactor} sets the scale its host draws unscaled units at; the view's own zoom (within
 * {@link #setScalingLimits}, changed by pinch and double tap) multiplies it. Positions given to
 * {@link #scrollToScaledPosition} are unscaled units.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent, HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
	// region Nested types

	/**
	 * The axes along which a drag or fling comes to rest on a chunk boundary.
	 */
	public enum SnappingType
	{
		NONE, HORIZONTAL_ONLY, VERTICAL_ONLY, BOTH
	}

	/**
	 * What a fling does at the end of the range: stop there (NONE) or run a little past it and spring back (BOUNCE).
	 */
	public enum OverscrollType
	{
		NONE, BOUNCE
	}

	/**
	 * An edge of the viewport, for {@link #getChunkIndex(ViewportRegion)}.
	 */
	public enum ViewportRegion
	{
		LEFT, RIGHT, TOP, BOTTOM
	}

	/**
	 * Told every change of the scroll position, in scaled pixels.
	 */
	public interface ScrollListener
	{
		void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
	}

	/**
	 * Offered taps on the view before its own handling (the double-tap zoom).
	 */
	public interface ScrollView2DGestureListener
	{
		boolean onSingleTapConfirmed(MotionEvent event);

		boolean onDoubleTap(MotionEvent event);
	}

	// endregion

	/**
	 * Zoom a double tap goes to, as a multiple of the default zoom (capped by the maximum).
	 */
	private static final float DOUBLE_TAP_ZOOM = 2f;

	/**
	 * Zoom differences below this count as equal.
	 */
	private static final float ZOOM_EPSILON = 0.001f;

	@Inject ScrollerFactory _scrollerFactory;

	private final ContentLayout _contentView;
	private final OverScroller _scroller;
	private final GestureHandler _gestureHandler = new GestureHandler();
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private final int _overflingDistance;
	private final int _minimumFlingVelocity;
	private final int[] _location = new int[2];

	private ScrollView2DGestureListener _gestureListener = null;
	private SnappingType _snappingType = SnappingType.NONE;
	private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
	private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;

	/**
	 * Unscaled chunk size and number of chunks per axis; the content is chunk size times count.
	 */
	private int _chunkWidth = 0;
	private int _chunkHeight = 0;
	private float _chunksX = 1f;
	private float _chunksY = 1f;

	/**
	 * Scale given by the host: the anchor (fit) scale and the scale its unscaled units are drawn at.
	 */
	private float _anchorScale = 1f;
	private float _baseScale = 1f;

	/**
	 * This view's own zoom, a multiple of the base scale.
	 */
	private float _zoom = 1f;
	private float _defaultZoom = 1f;
	private float _minZoom = 1f;
	private float _maxZoom = 1f;

	private boolean _scrollingEnabled = true;
	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;

	/**
	 * Viewport size to use until the view has been laid out.
	 */
	private Rect _viewportHint = null;

	/**
	 * The part of this view its host shows, in this view's coordinates; null when the whole view is visible.
	 */
	private Rect _visibleRect = null;

	/**
	 * The visible part of the content the children were last told, in scaled content coordinates.
	 */
	private final Rect _childViewport = new Rect();

	// Per-gesture state
	private boolean _scrolledX = false;
	private boolean _scrolledY = false;
	private boolean _flingStarted = false;
	private boolean _scaling = false;

	/**
	 * The range the running settle comes to rest in: {minimum x, maximum x, minimum y, maximum y}.
	 */
	private final int[] _restRange = new int[4];

	/**
	 * Advances the running scroll animation by one frame.
	 */
	private final Runnable _animationStep = new Runnable()
	{
		@Override
		public void run()
		{
			if (_scroller.computeScrollOffset())
			{
				scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
				if (_scroller.isFinished())
				{
					scrollToRest(getScrollX(), getScrollY());
				}
				else
				{
					postOnAnimation(this);
				}
			}
		}
	};

	public ScrollView2D(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_scroller = _scrollerFactory.createOverScroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		_overflingDistance = configuration.getScaledOverflingDistance();
		_minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();

		_contentView = new ContentLayout(context);
		super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	// region Configuration

	public void addScrollListener(ScrollListener listener)
	{
		if (listener != null && !_scrollListeners.contains(listener))
		{
			_scrollListeners.add(listener);
		}
	}

	public void setGestureListener(ScrollView2DGestureListener listener)
	{
		_gestureListener = listener;
	}

	public void setHorizontalOverscrollType(OverscrollType type)
	{
		_horizontalOverscrollType = type;
	}

	public void setScrollingEnabled(boolean enabled)
	{
		_scrollingEnabled = enabled;
	}

	public void setScalingEnabled(boolean enabled)
	{
		_scalingEnabled = enabled;
	}

	public void setDoubletapEnabled(boolean enabled)
	{
		_doubletapEnabled = enabled;
	}

	/**
	 * Sets the size of the scrollable content in unscaled units: chunkWidth times chunksX by chunkHeight times
	 * chunksY. Snapping puts the viewport on chunk boundaries along the given axes.
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX, int chunkHeight, float chunksY)
	{
		_snappingType = snappingType == null ? SnappingType.NONE : snappingType;
		_chunkWidth = chunkWidth;
		_chunksX = chunksX;
		_chunkHeight = chunkHeight;
		_chunksY = chunksY;
		_contentView.requestLayout();
		requestLayout();
		scrollToClamped(getScrollX(), getScrollY());
	}

	/**
	 * Sets the zoom range (multiples of the host's scale) and the default zoom. The zoom goes to the default when
	 * forced or when it lies outside the new range.
	 */
	public void setScalingLimits(float minimumZoom, float maximumZoom, float initialZoom, boolean force)
	{
		_minZoom = Math.min(minimumZoom, maximumZoom);
		_maxZoom = Math.max(minimumZoom, maximumZoom);
		_defaultZoom = clamp(initialZoom, _minZoom, _maxZoom);
		if (force || _zoom < _minZoom || _zoom > _maxZoom)
		{
			zoomAround(_defaultZoom, 0, 0, true);
		}
	}

	/**
	 * Returns to the default zoom, keeping the content at the top left corner of the viewport in place.
	 */
	public void setScaleToDefault()
	{
		zoomAround(_defaultZoom, 0, 0, false);
	}

	// endregion

	// region Position and scale

	/**
	 * The scale the content is drawn at: the host's scale times this view's zoom.
	 */
	public float getScale()
	{
		return _baseScale * _zoom;
	}

	/**
	 * The inner view holding every child that was added.
	 */
	public View getContentView()
	{
		return _contentView;
	}

	/**
	 * Scrolls to an unscaled position, which is multiplied by the current scale and kept inside the range.
	 */
	public void scrollToScaledPosition(int x, int y)
	{
		final float scale = getScale();
		scrollToClamped(Math.round(x * scale), Math.round(y * scale));
	}

	/**
	 * Ends a running fling or snap at once, at the position it was heading for.
	 */
	public void finishAnimation()
	{
		removeCallbacks(_animationStep);
		if (!_scroller.isFinished())
		{
			final int finalX = _scroller.getFinalX();
			final int finalY = _scroller.getFinalY();
			_scroller.abortAnimation();
			scrollToRest(finalX, finalY);
		}
	}

	/**
	 * Puts the view at the given position brought into the range the last settle was heading for; a bounce may
	 * report its overshoot as the final position.
	 */
	private void scrollToRest(int x, int y)
	{
		scrollToClamped(clamp(x, _restRange[0], _restRange[1]), clamp(y, _restRange[2], _restRange[3]));
	}

	/**
	 * The chunk under an edge of the viewport. The right and bottom edges are the last visible pixel.
	 */
	public int getChunkIndex(ViewportRegion region)
	{
		final float scale = getScale();
		switch (region)
		{
			case LEFT:
				return chunkAt(getScrollX(), _chunkWidth * scale, _chunksX);
			case RIGHT:
				return chunkAt(getScrollX() + getViewportWidth() - 1, _chunkWidth * scale, _chunksX);
			case TOP:
				return chunkAt(getScrollY(), _chunkHeight * scale, _chunksY);
			case BOTTOM:
				return chunkAt(getScrollY() + getViewportHeight() - 1, _chunkHeight * scale, _chunksY);
			default:
				throw new IllegalArgumentException("Unknown region " + region);
		}
	}

	private static int chunkAt(int position, float chunkSize, float chunks)
	{
		if (chunkSize <= 0)
		{
			return 0;
		}
		final int count = Math.max(1, (int) Math.ceil(chunks));
		// Half a pixel of tolerance, because scaled chunk boundaries are rounded to whole pixels.
		final int index = (int) Math.floor((position + 0.5f) / chunkSize);
		return Math.max(0, Math.min(count - 1, index));
	}

	// endregion

	// region IScalableContent

	/**
	 * Sets the host's anchor scale and the scale unscaled units are drawn at. Before layout, the viewport's size
	 * stands in for the view's size.
	 */
	@Override
	public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean forceRefresh)
	{
		if (viewport != null)
		{
			// Inside another scroll view's content the viewport is that host's visible part; this view's own size is
			// its unscaled size at the scale.
			final ViewGroup.LayoutParams params = getLayoutParams();
			_viewportHint = getParent() instanceof ContentLayout
					? new Rect(0, 0, Math.round(params.width * scale), Math.round(params.height * scale)) : new Rect(viewport);
		}
		if (forceRefresh || anchorScale != _anchorScale || scale != _baseScale)
		{
			final float oldScale = getScale();
			final int scrollX = getScrollX();
			final int scrollY = getScrollY();
			_anchorScale = anchorScale;
			_baseScale = scale;
			onScaleChanged(forceRefresh);
			final float ratio = oldScale > 0 ? getScale() / oldScale : 1f;
			scrollToClamped(Math.round(scrollX * ratio), Math.round(scrollY * ratio));
		}
	}

	/**
	 * Takes the visible part of the host's content and keeps the part that falls on this view.
	 */
	@Override
	public void setViewportWhenScaled(Rect viewport, boolean forceRefresh)
	{
		if (viewport == null)
		{
			_visibleRect = null;
		}
		else
		{
			final Rect bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
			final Rect visible = new Rect();
			UiUtils.setChildViewportRectRelativeToParentViewportRect(bounds, viewport, visible);
			_visibleRect = visible;
		}
		updateChildViewports(forceRefresh);
	}

	// endregion

	// region Children

	/**
	 * Every add goes through here; children go into the content view.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if (_contentView == null || child == _contentView)
		{
			super.addView(child, index, params);
		}
		else
		{
			_contentView.addView(child, index, params);
		}
	}

	/**
	 * Removes the children that were added, leaving the content view in place.
	 */
	@Override
	public void removeAllViews()
	{
		_contentView.removeAllViews();
	}

	// endregion

	// region Layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int contentWidth = getScaledContentWidth();
		final int contentHeight = getScaledContentHeight();
		final int width = resolveSize(contentWidth, widthMeasureSpec);
		final int height = resolveSize(contentHeight, heightMeasureSpec);
		_contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
		if (changed && _scroller.isFinished())
		{
			scrollToClamped(getScrollX(), getScrollY());
		}
		updateChildViewports(false);
	}

	@Override
	protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
		updateChildViewports(false);
		for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners))
		{
			listener.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY);
		}
	}

	private int getViewportWidth()
	{
		int width = getWidth();
		if (width <= 0 && _viewportHint != null)
		{
			width = _viewportHint.width();
		}
		return Math.max(0, width);
	}

	private int getViewportHeight()
	{
		int height = getHeight();
		if (height <= 0 && _viewportHint != null)
		{
			height = _viewportHint.height();
		}
		return Math.max(0, height);
	}

	/**
	 * Unscaled content width: the chunks, or the children's extent when no chunks were set.
	 */
	private float getContentWidth()
	{
		if (_chunkWidth > 0)
		{
			return _chunkWidth * _chunksX;
		}
		return _contentView.getChildrenExtent(true);
	}

	private float getContentHeight()
	{
		if (_chunkHeight > 0)
		{
			return _chunkHeight * _chunksY;
		}
		return _contentView.getChildrenExtent(false);
	}

	private int getScaledContentWidth()
	{
		return Math.round(getContentWidth() * getScale());
	}

	private int getScaledContentHeight()
	{
		return Math.round(getContentHeight() * getScale());
	}

	private int getMaxScrollX()
	{
		return Math.max(0, getScaledContentWidth() - getViewportWidth());
	}

	private int getMaxScrollY()
	{
		return Math.max(0, getScaledContentHeight() - getViewportHeight());
	}

	private void scrollToClamped(int x, int y)
	{
		scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
	}

	/**
	 * Tells the scalable children which part of the content is visible, in scaled content coordinates.
	 */
	private void updateChildViewports(boolean forceRefresh)
	{
		final Rect viewport = new Rect(0, 0, getViewportWidth(), getViewportHeight());
		if (_visibleRect != null && !viewport.intersect(_visibleRect))
		{
			viewport.setEmpty();
		}
		viewport.offset(getScrollX(), getScrollY());
		// Told only of a change: a child may lay itself out again when told, and this runs on every layout.
		if (!forceRefresh && viewport.equals(_childViewport))
		{
			return;
		}
		_childViewport.set(viewport);
		final int count = _contentView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setViewportWhenScaled(viewport, forceRefresh);
			}
		}
	}

	/**
	 * Passes the scale to the scalable children and lays the content out again.
	 */
	private void onScaleChanged(boolean forceRefresh)
	{
		final float childAnchor = _anchorScale * _defaultZoom;
		final float scale = getScale();
		final Rect viewport = new Rect(0, 0, getViewportWidth(), getViewportHeight());
		viewport.offset(getScrollX(), getScrollY());
		final int count = _contentView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setScalingFactor(childAnchor, scale, viewport, forceRefresh);
			}
		}
		_contentView.requestLayout();
		requestLayout();
	}

	/**
	 * Sets the zoom, keeping the content point under (focusX, focusY) of the view in place.
	 */
	private void zoomAround(float zoom, float focusX, float focusY, boolean force)
	{
		final float newZoom = clamp(zoom, _minZoom, _maxZoom);
		if (!force && Math.abs(newZoom - _zoom) < ZOOM_EPSILON)
		{
			return;
		}
		final float oldScale = getScale();
		final float contentX = (getScrollX() + focusX) / oldScale;
		final float contentY = (getScrollY() + focusY) / oldScale;
		_zoom = newZoom;
		onScaleChanged(force);
		final float scale = getScale();
		scrollToClamped(Math.round(contentX * scale - focusX), Math.round(contentY * scale - focusY));
	}

	// endregion

	// region Snapping and flinging

	private boolean snapsHorizontally()
	{
		return _snappingType == SnappingType.HORIZONTAL_ONLY || _snappingType == SnappingType.BOTH;
	}

	private boolean snapsVertically()
	{
		return _snappingType == SnappingType.VERTICAL_ONLY || _snappingType == SnappingType.BOTH;
	}

	/**
	 * Brings the view to rest: a fling along free axes, a snap to a chunk along snapping axes, or back into range.
	 * Velocities are in scroll direction (positive towards larger offsets) and only count on axes that were dragged
	 * during this gesture.
	 *
	 * @return whether an animation was started
	 */
	private boolean settle(float velocityX, float velocityY)
	{
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		final float scale = getScale();
		final int[] planX = planAxis(snapsHorizontally(), _scrolledX ? velocityX : 0f, scrollX, _chunkWidth * scale, getViewportWidth(), getMaxScrollX());
		final int[] planY = planAxis(snapsVertically(), _scrolledY ? velocityY : 0f, scrollY, _chunkHeight * scale, getViewportHeight(), getMaxScrollY());

		final boolean moveX = planX[2] != 0 || scrollX < planX[0] || scrollX > planX[1];
		final boolean moveY = planY[2] != 0 || scrollY < planY[0] || scrollY > planY[1];
		if (!moveX && !moveY)
		{
			return false;
		}

		_restRange[0] = planX[0];
		_restRange[1] = planX[1];
		_restRange[2] = planY[0];
		_restRange[3] = planY[1];
		_scroller.forceFinished(true);
		_scroller.fling(scrollX, scrollY, planX[2], planY[2], planX[0], planX[1], planY[0], planY[1],
				_horizontalOverscrollType == OverscrollType.BOUNCE ? _overflingDistance : 0,
				_verticalOverscrollType == OverscrollType.BOUNCE ? _overflingDistance : 0);
		removeCallbacks(_animationStep);
		postOnAnimation(_animationStep);
		return true;
	}

	/**
	 * Plans one axis of a settle: {minimum, maximum, velocity}. A start outside [minimum, maximum] springs back to
	 * the nearer end, so a snap is a range of one position.
	 */
	private int[] planAxis(boolean snaps, float velocity, int position, float chunkSize, int viewport, int maxScroll)
	{
		if (!snaps || chunkSize <= 0)
		{
			return new int[] {0, maxScroll, Math.round(velocity)};
		}

		if (chunkSize > viewport + 1)
		{
			// A zoomed chunk is larger than the viewport: move freely inside it, and snap only when the viewport
			// lies across two chunks.
			final int index = (int) Math.floor((position + 0.5f) / chunkSize);
			final int chunkStart = Math.round(index * chunkSize);
			final int chunkEnd = Math.round((index + 1) * chunkSize);
			if (position + viewport <= chunkEnd)
			{
				final int min = clamp(chunkStart, 0, maxScroll);
				final int max = clamp(chunkEnd - viewport, min, maxScroll);
				return new int[] {min, max, Math.round(velocity)};
			}
			final int endOfCurrent = clamp(chunkEnd - viewport, 0, maxScroll);
			final int startOfNext = clamp(chunkEnd, 0, maxScroll);
			final int target;
			if (velocity > _minimumFlingVelocity)
			{
				target = startOfNext;
			}
			else if (velocity < -_minimumFlingVelocity)
			{
				target = endOfCurrent;
			}
			else
			{
				target = (chunkEnd - position) >= (position + viewport - chunkEnd) ? endOfCurrent : startOfNext;
			}
			return new int[] {target, target, 0};
		}

		// Chunks the size of the viewport: a fling goes one chunk in its direction, otherwise to the nearest.
		final float exact = position / chunkSize;
		final int index;
		if (velocity > _minimumFlingVelocity)
		{
			index = (int) Math.floor(exact + 0.001f) + 1;
		}
		else if (velocity < -_minimumFlingVelocity)
		{
			index = (int) Math.ceil(exact - 0.001f) - 1;
		}
		else
		{
			index = Math.round(exact);
		}
		final int target = clamp(Math.round(index * chunkSize), 0, maxScroll);
		return new int[] {target, target, 0};
	}

	// endregion

	// region Gestures

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureHandler;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureHandler;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		if (!_scalingEnabled || _maxZoom - _minZoom < ZOOM_EPSILON)
		{
			return false;
		}
		removeCallbacks(_animationStep);
		_scroller.forceFinished(true);
		_scaling = true;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		if (!_scaling)
		{
			return false;
		}
		// The folio's touch events carry screen coordinates.
		getLocationOnScreen(_location);
		zoomAround(_zoom * detector.getScaleFactor(), detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		_scaling = false;
		settle(0f, 0f);
	}

	/**
	 * Drives the view from the folio's gesture listener.
	 */
	private final class GestureHandler extends OnGestureListener.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			_scrolledX = false;
			_scrolledY = false;
			_flingStarted = false;
			// A touch catches a running fling.
			removeCallbacks(_animationStep);
			if (!_scroller.isFinished())
			{
				_scroller.forceFinished(true);
			}
			return _scrollingEnabled;
		}

		/**
		 * Consumes the part of the request that keeps the position inside the range (or, after a bounce, does not
		 * take it further out). Returns null when scrolling is off.
		 */
		@Override
		public ScrollDescriptor canScroll(Vector2D request)
		{
			if (!_scrollingEnabled || request == null)
			{
				return null;
			}
			final int scrollX = getScrollX();
			final int scrollY = getScrollY();
			final int maxX = getMaxScrollX();
			final int maxY = getMaxScrollY();
			final int newX = clamp(scrollX + request.x, Math.min(0, scrollX), Math.max(maxX, scrollX));
			final int newY = clamp(scrollY + request.y, Math.min(0, scrollY), Math.max(maxY, scrollY));

			final ScrollDescriptor descriptor = new ScrollDescriptor();
			descriptor.consumed = new Vector2D(newX - scrollX, newY - scrollY);
			descriptor.delta = new Vector2D(newX - scrollX, newY - scrollY);
			return descriptor;
		}

		@Override
		public Vector2D doScroll(Vector2D request, Vector2D totalDistanceSetForScroll, ScrollDescriptor result)
		{
			if (result == null || result.delta == null)
			{
				return new Vector2D(0, 0);
			}
			if (result.delta.x != 0 || result.delta.y != 0)
			{
				scrollTo(getScrollX() + result.delta.x, getScrollY() + result.delta.y);
				_scrolledX |= result.delta.x != 0;
				_scrolledY |= result.delta.y != 0;
			}
			return new Vector2D(result.consumed == null ? result.delta : result.consumed);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (!_scrollingEnabled)
			{
				return false;
			}
			// The finger moving right scrolls towards smaller offsets.
			_flingStarted = settle(-velocityX, -velocityY);
			return _flingStarted;
		}

		@Override
		public boolean onUp(MotionEvent e)
		{
			if (!_flingStarted && !_scaling && _scrollingEnabled)
			{
				settle(0f, 0f);
			}
			return false;
		}

		@Override
		public void onCancel()
		{
			if (!_scaling)
			{
				settle(0f, 0f);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			return _gestureListener != null && _gestureListener.onSingleTapConfirmed(event);
		}

		/**
		 * Offers the tap to the gesture listener, then toggles between the default zoom and a closer one around the
		 * tapped point.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			if (_gestureListener != null && _gestureListener.onDoubleTap(event))
			{
				return true;
			}
			if (!_doubletapEnabled || !_scalingEnabled || _maxZoom - _minZoom < ZOOM_EPSILON)
			{
				return false;
			}
			final float target = _zoom > _defaultZoom + ZOOM_EPSILON ? _defaultZoom : Math.min(_maxZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
			getLocationOnScreen(_location);
			DpsLog.d(DpsLogCategory.GESTURE, "Double tap zooms from %f to %f", _zoom, target);
			zoomAround(target, event.getRawX() - _location[0], event.getRawY() - _location[1], false);
			settle(0f, 0f);
			return true;
		}
	}

	// endregion

	// region Content view

	/**
	 * Holds the children and places them at the scale: each child's unscaled size and left/top margins are
	 * multiplied by the scale and rounded edge by edge.
	 */
	private final class ContentLayout extends ViewGroup
	{
		ContentLayout(Context context)
		{
			super(context);
		}

		/**
		 * New scalable children take on the current scale.
		 */
		@Override
		public void addView(View child, int index, ViewGroup.LayoutParams params)
		{
			super.addView(child, index, params);
			_childViewport.setEmpty();
			if (child instanceof IScalableContent)
			{
				final Rect viewport = new Rect(0, 0, getViewportWidth(), getViewportHeight());
				viewport.offset(ScrollView2D.this.getScrollX(), ScrollView2D.this.getScrollY());
				((IScalableContent) child).setScalingFactor(_anchorScale * _defaultZoom, getScale(), viewport, true);
			}
		}

		/**
		 * The unscaled extent of the children along one axis.
		 */
		float getChildrenExtent(boolean horizontal)
		{
			int extent = 0;
			final int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				final ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
				if (params == null)
				{
					continue;
				}
				final int size = horizontal ? params.width : params.height;
				final int offset = params instanceof MarginLayoutParams
						? (horizontal ? ((MarginLayoutParams) params).leftMargin : ((MarginLayoutParams) params).topMargin) : 0;
				extent = Math.max(extent, offset + Math.max(0, size));
			}
			return extent;
		}

		private int unscaledWidth(ViewGroup.LayoutParams params)
		{
			return params.width >= 0 ? params.width : Math.round(getContentWidth());
		}

		private int unscaledHeight(ViewGroup.LayoutParams params)
		{
			return params.height >= 0 ? params.height : Math.round(getContentHeight());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			final float scale = getScale();
			final int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE || child.getLayoutParams() == null)
				{
					continue;
				}
				final ViewGroup.LayoutParams params = child.getLayoutParams();
				final int left = leftMargin(params);
				final int top = topMargin(params);
				final int width = Math.round((left + unscaledWidth(params)) * scale) - Math.round(left * scale);
				final int height = Math.round((top + unscaledHeight(params)) * scale) - Math.round(top * scale);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			final float scale = getScale();
			final int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE || child.getLayoutParams() == null)
				{
					continue;
				}
				final ViewGroup.LayoutParams params = child.getLayoutParams();
				final int left = leftMargin(params);
				final int top = topMargin(params);
				child.layout(Math.round(left * scale), Math.round(top * scale),
						Math.round((left + unscaledWidth(params)) * scale), Math.round((top + unscaledHeight(params)) * scale));
			}
		}

		private int leftMargin(ViewGroup.LayoutParams params)
		{
			return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).leftMargin : 0;
		}

		private int topMargin(ViewGroup.LayoutParams params)
		{
			return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).topMargin : 0;
		}
	}

	// endregion

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
