package is.today.restaurants.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.AnalyticsFolioController;
import is.today.restaurants.content.ContentFactory;
import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.content.OnImmediateScreenChangeListener;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.IOverlayDataStore;
import is.today.restaurants.content.overlays.IOverlayView;
import is.today.restaurants.content.overlays.OverlayFactory;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows the pages (tiles) of one article and their overlays in an inner {@link ScrollView2D}, one chunk per tile:
 * stacked for a vertical article, side by side for a horizontal ("flattened") one, snapping to pages unless the
 * article scrolls smoothly.
 * <p>
 * The article's scroll position (unscaled offset along the layout axis, first, last and focus tile) follows the
 * inner scroll view, and positions set by others (navigation, the back stack, the folio controller) move it. The
 * controller passes focus, immediate visibility, lifecycle windows and memory estimates on to its content, and is
 * the data store the overlays keep their state in.
 */
public class ArticleContentViewController implements IOverlayDataStore
{
	/**
	 * Largest zoom of a zoomable article, as a multiple of its anchor scale.
	 */
	private static final float MAXIMUM_ZOOM = 4f;

	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;
	@Inject AnalyticsFolioController _analyticsFolioController;

	private final Article _article;
	private final Context _context;
	private final float _anchorScale;
	private final Dimension _scaleHtmlArticlesToFillDimension;
	private final ScrollView2D _scrollView;

	/**
	 * The cached article data the content was built from, or null once the manifest is used.
	 */
	private ArticleDescriptor _descriptor;

	/**
	 * Per-overlay state kept by the overlays, surviving rebuilds of the content.
	 */
	private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

	// region Content

	private LayoutType _layout = LayoutType.VERTICAL;
	private boolean _isHtml = false;

	/**
	 * Unscaled bounds of each tile as laid out, by tile index.
	 */
	private final List<Rect> _tileBounds = new ArrayList<Rect>();

	/**
	 * The content of each tile (its page first, then the overlays it holds), by tile index.
	 */
	private final List<List<IContent>> _contentByTile = new ArrayList<List<IContent>>();

	private final List<IContent> _allContent = new ArrayList<IContent>();

	// endregion

	// region State

	private boolean _enabled = true;
	private boolean _handlersAdded = false;
	private boolean _focused = false;
	private boolean _immediatelyVisible = false;

	/**
	 * Set while a position from elsewhere is applied, so the resulting scroll is not reported back.
	 */
	private boolean _applyingPosition = false;

	// endregion

	// region Lifecycle windows

	/**
	 * The window layout of the current lifecycle pass: the centre location, the tile at the focus, and the enabled
	 * locations.
	 */
	private WindowLocation _windowCenter = null;
	private int _windowFocusTile = 0;
	private final boolean[] _windowEnabled = new boolean[WindowLocation.values().length];
	private final int[] _windowLimits = new int[2];

	/**
	 * Whether each tile is inside a window, by tile index.
	 */
	private boolean[] _tileInWindow = new boolean[0];

	// endregion

	// region Handlers

	private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener()
	{
		@Override
		public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
		{
			handleOwnScroll(scrollX, scrollY);
		}
	};

	/**
	 * Positions set by others; signals may arrive off the UI thread.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
	{
		@Override
		public void onDispatch(final ChangeSignalMessage<ScrollPosition> message)
		{
			if (message.getSender() == ArticleContentViewController.this)
			{
				return;
			}
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					handleArticlePositionChange(message);
				}
			});
		}
	};

	/**
	 * A link may set a named anchor and move the folio without touching the article's position.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
	{
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
		{
			_threadUtils.runOnUiThread(_navigateToNamedAnchorRunnable);
		}
	};

	private final Runnable _navigateToNamedAnchorRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_enabled && _focused)
			{
				navigateToNamedAnchor();
			}
		}
	};

	// endregion

	ArticleContentViewController(Article article, ArticleDescriptor cachedArticle, Context context, int distanceFromFocusArticle,
			boolean visible, float anchorScale, Dimension scaleHtmlArticlesToFillDimension)
	{
		if (article == null || context == null)
		{
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_descriptor = article.isArticleManifestLoaded() ? null : cachedArticle;
		_context = context;
		_anchorScale = anchorScale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_focused = distanceFromFocusArticle == 0;
		_immediatelyVisible = visible;

		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
		_scrollView.addScrollListener(_scrollListener);

		buildContent();
		applyArticlePosition(_article.getScrollPosition());
		addHandlers();
	}

	public View getView()
	{
		return _scrollView;
	}

	// region Content building

	/**
	 * The article's manifest is loaded (or its content was removed): rebuild from the article's tiles and keep the
	 * position.
	 */
	void updateContent()
	{
		if (_article.isArticleManifestLoaded())
		{
			_descriptor = null;
		}
		clearContent();
		buildContent();
		applyArticlePosition(_article.getScrollPosition());
	}

	/**
	 * Builds the content without reporting the scrolls that resizing the scroll view causes.
	 */
	private void buildContent()
	{
		final boolean applyingPosition = _applyingPosition;
		_applyingPosition = true;
		try
		{
			buildTileContent();
		}
		finally
		{
			_applyingPosition = applyingPosition;
		}
	}

	/**
	 * Builds one content view per tile and one view per overlay, and sizes the inner scroll view to the tiles.
	 */
	private void buildTileContent()
	{
		final List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article, _descriptor);
		final LayoutType layout = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _descriptor);
		_layout = layout == null ? LayoutType.VERTICAL : layout;
		if (tiles == null || tiles.isEmpty())
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Article %s has no tiles for the current orientation", _article.getId());
			_tileInWindow = new boolean[0];
			return;
		}

		_isHtml = false;
		boolean hasPdf = false;
		for (Tile tile : tiles)
		{
			_isHtml |= tile.content instanceof HtmlAsset;
			hasPdf |= tile.content instanceof PdfAsset;
		}

		// HTML pages may be stretched to fill the viewport; every other page keeps its bounds.
		final Dimension fill = _isHtml ? _scaleHtmlArticlesToFillDimension : null;
		final boolean horizontal = _layout == LayoutType.HORIZONTAL;
		final Orientation orientation = _folioViewUtils.getArticleOrientation(_article);

		for (int i = 0; i < tiles.size(); i++)
		{
			final Tile tile = tiles.get(i);
			final Rect bounds;
			if (fill != null)
			{
				bounds = horizontal ? new Rect(i * fill.width, 0, (i + 1) * fill.width, fill.height)
						: new Rect(0, i * fill.height, fill.width, (i + 1) * fill.height);
			}
			else
			{
				bounds = new Rect(tile.bounds);
			}
			_tileBounds.add(bounds);

			final List<IContent> tileContent = new ArrayList<IContent>();
			_contentByTile.add(tileContent);

			final IContent content = _contentFactory.contentForTile(_article, tile, _context);
			if (content == null)
			{
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No content for tile %d of article %s", i, _article.getId());
			}
			else
			{
				addContent(content, bounds);
				tileContent.add(content);
			}
		}

		// Overlays come after every page so they sit above them. An overlay that spans pages is listed by each of
		// them and belongs to the first.
		final Set<Overlay> builtOverlays = Collections.newSetFromMap(new IdentityHashMap<Overlay, Boolean>());
		for (int i = 0; i < tiles.size(); i++)
		{
			for (Overlay overlay : tiles.get(i).overlays)
			{
				if (!builtOverlays.add(overlay))
				{
					continue;
				}
				final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
				if (overlayBounds == null)
				{
					continue;
				}
				final IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
				if (overlayView == null)
				{
					DpsLog.w(DpsLogCategory.OVERLAYS, "No view for overlay %s of article %s", overlay.id, _article.getId());
					continue;
				}
				addContent(overlayView, overlayBounds);
				_contentByTile.get(i).add(overlayView);
			}
		}

		_tileInWindow = new boolean[tiles.size()];
		configureScrollView(hasPdf);

		for (IContent content : _allContent)
		{
			if (_focused)
			{
				content.getLifecycleDelegate().onFocus();
			}
			if (_immediatelyVisible && content instanceof OnImmediateScreenChangeListener)
			{
				((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
			}
		}
	}

	private void addContent(IContent content, Rect bounds)
	{
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
		params.leftMargin = bounds.left;
		params.topMargin = bounds.top;
		_scrollView.addView(content.getView(), params);
		_allContent.add(content);
	}

	/**
	 * One chunk per page along the layout axis; snapping unless the article scrolls smoothly; zoom when the article
	 * allows it.
	 */
	private void configureScrollView(boolean hasPdf)
	{
		final Rect first = _tileBounds.get(0);
		final int chunkWidth = Math.max(1, first.width());
		final int chunkHeight = Math.max(1, first.height());
		int extentX = 0;
		int extentY = 0;
		for (Rect bounds : _tileBounds)
		{
			extentX = Math.max(extentX, bounds.right);
			extentY = Math.max(extentY, bounds.bottom);
		}

		final boolean horizontal = _layout == LayoutType.HORIZONTAL;
		final ScrollView2D.SnappingType snapping;
		final boolean smoothScrolling;
		if (_descriptor != null)
		{
			smoothScrolling = Boolean.TRUE.equals(_folioViewUtils.articleIsPortrait(_article)
					? _descriptor.isPortraitSmoothscrolling : _descriptor.isLandscapeSmoothscrolling);
		}
		else
		{
			smoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		}
		if (smoothScrolling)
		{
			snapping = ScrollView2D.SnappingType.NONE;
		}
		else
		{
			snapping = horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;
		}

		_scrollView.setScalingFactor(_anchorScale, _anchorScale,
				new Rect(0, 0, Math.round(chunkWidth * _anchorScale), Math.round(chunkHeight * _anchorScale)), true);
		_scrollView.setDimensionsOfScrollableContent(snapping, chunkWidth, Math.max(1f, extentX / (float) chunkWidth),
				chunkHeight, Math.max(1f, extentY / (float) chunkHeight));

		// HTML scales itself; other articles zoom when their data says so or when their pages are PDF, whose
		// renderers draw the visible part at the zoomed scale.
		final boolean zoomable = !_isHtml && (hasPdf || (_descriptor != null ? Boolean.TRUE.equals(_descriptor.enableZooming) : _article.isZoomingEnabled()));
		_scrollView.setScalingEnabled(zoomable);
		_scrollView.setDoubletapEnabled(zoomable);
		_scrollView.setScalingLimits(1f, zoomable ? MAXIMUM_ZOOM : 1f, 1f, true);
	}

	/**
	 * Sends every content view out of its windows and drops it.
	 */
	private void clearContent()
	{
		for (IContent content : _allContent)
		{
			if (_immediatelyVisible && content instanceof OnImmediateScreenChangeListener)
			{
				((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
			}
			content.getLifecycleDelegate().onExitFar();
		}
		_scrollView.removeAllViews();
		_allContent.clear();
		_contentByTile.clear();
		_tileBounds.clear();
		_tileInWindow = new boolean[0];
		_windowCenter = null;
	}

	// endregion

	// region Enabling

	void removeContentAndDisableController()
	{
		_enabled = false;
		removeHandlers();
		_scrollView.finishAnimation();
		clearContent();
	}

	void enableController()
	{
		if (!_enabled)
		{
			_enabled = true;
			addHandlers();
			if (_allContent.isEmpty())
			{
				buildContent();
			}
			applyArticlePosition(_article.getScrollPosition());
		}
	}

	private void addHandlers()
	{
		if (!_handlersAdded)
		{
			_handlersAdded = true;
			_article.getScrollPositionChangedSignal().add(_articlePositionHandler);
			_article.getFolio().getScrollPositionChangedSignal().add(_folioPositionHandler);
		}
	}

	private void removeHandlers()
	{
		if (_handlersAdded)
		{
			_handlersAdded = false;
			_article.getScrollPositionChangedSignal().remove(_articlePositionHandler);
			_article.getFolio().getScrollPositionChangedSignal().remove(_folioPositionHandler);
		}
	}

	// endregion

	// region Focus and visibility

	/**
	 * Distance 0 focuses the content; any other distance takes focus away. Visible is whether the article is on
	 * screen.
	 */
	void setDistanceFromFocusArticle(int distance, boolean visible)
	{
		final boolean focused = distance == 0;
		if (focused != _focused)
		{
			_focused = focused;
			for (IContent content : _allContent)
			{
				if (focused)
				{
					content.getLifecycleDelegate().onFocus();
				}
				else
				{
					content.getLifecycleDelegate().onUnfocus();
				}
			}
		}
		if (focused)
		{
			updateAnalytics();
			navigateToNamedAnchor();
		}
		setImmediateVisibility(visible);
	}

	void setImmediateVisibility(boolean visible)
	{
		if (visible != _immediatelyVisible)
		{
			_immediatelyVisible = visible;
			for (IContent content : _allContent)
			{
				if (content instanceof OnImmediateScreenChangeListener)
				{
					if (visible)
					{
						((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
					}
					else
					{
						((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
					}
				}
			}
		}
	}

	void setContentScaleToDefault()
	{
		_scrollView.setScaleToDefault();
	}

	/**
	 * Tells analytics which article and page are in focus.
	 */
	private void updateAnalytics()
	{
		if (!_enabled || _contentByTile.isEmpty())
		{
			return;
		}
		final int focusTile = clamp(_article.getScrollPosition().getFocusIndex(), 0, _contentByTile.size() - 1);
		final List<IContent> tileContent = _contentByTile.get(focusTile);
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _descriptor, _isHtml, tileContent.isEmpty() ? null : tileContent.get(0));
	}

	/**
	 * Sends the HTML page to the article's pending named anchor, if there is one.
	 */
	private void navigateToNamedAnchor()
	{
		if (!_isHtml)
		{
			return;
		}
		for (IContent content : _allContent)
		{
			if (content instanceof HtmlAssetView)
			{
				final String anchor = _article.getAndResetNamedAnchor();
				if (anchor != null)
				{
					((HtmlAssetView) content).navToNamedAnchor(anchor);
				}
				return;
			}
		}
	}

	// endregion

	// region Scroll position

	/**
	 * Reports the inner scroll view's position as the article's scroll position, in unscaled units.
	 */
	private void handleOwnScroll(int scrollX, int scrollY)
	{
		if (_applyingPosition || !_enabled || _tileBounds.isEmpty())
		{
			return;
		}
		final boolean horizontal = _layout == LayoutType.HORIZONTAL;
		final float scale = _scrollView.getScale();
		final int offset = Math.round((horizontal ? scrollX : scrollY) / scale);
		int extent = Math.round((horizontal ? _scrollView.getWidth() : _scrollView.getHeight()) / scale);
		if (extent <= 0)
		{
			final Rect first = _tileBounds.get(0);
			extent = horizontal ? first.width() : first.height();
		}

		int firstIndex = -1;
		int lastIndex = -1;
		int focusIndex = -1;
		final int center = offset + extent / 2;
		for (int i = 0; i < _tileBounds.size(); i++)
		{
			final Rect bounds = _tileBounds.get(i);
			final int start = horizontal ? bounds.left : bounds.top;
			final int end = horizontal ? bounds.right : bounds.bottom;
			if (end > offset && start < offset + extent)
			{
				if (firstIndex < 0)
				{
					firstIndex = i;
				}
				lastIndex = i;
			}
			if (focusIndex < 0 && center < end)
			{
				focusIndex = i;
			}
		}
		final int lastTile = _tileBounds.size() - 1;
		if (focusIndex < 0)
		{
			focusIndex = lastTile;
		}
		if (firstIndex < 0)
		{
			firstIndex = focusIndex;
			lastIndex = focusIndex;
		}

		final int oldFocusIndex = _article.getScrollPosition().getFocusIndex();
		_article.setScrollPosition(new ScrollPosition(offset, firstIndex, lastIndex, focusIndex), this, false);
		if (focusIndex != oldFocusIndex)
		{
			_memoryManager.onLifecycleWindowsInvalidated();
			if (_focused)
			{
				updateAnalytics();
			}
		}
	}

	/**
	 * Applies a position set by someone else. A forced reset also returns to the default scale and reruns the
	 * lifecycle windows.
	 */
	private void handleArticlePositionChange(ChangeSignalMessage<ScrollPosition> message)
	{
		final ScrollPosition position = message.getNewValue();
		if (!_enabled || position == null)
		{
			return;
		}
		final boolean reset = position.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE;
		if (reset)
		{
			_scrollView.setScaleToDefault();
		}
		_scrollView.finishAnimation();
		applyArticlePosition(position);

		final ScrollPosition oldPosition = message.getOldValue();
		if (reset || oldPosition == null || oldPosition.getFocusIndex() != position.getFocusIndex())
		{
			_memoryManager.onLifecycleWindowsInvalidated();
			if (_focused)
			{
				updateAnalytics();
			}
		}
		if (_focused)
		{
			navigateToNamedAnchor();
		}
	}

	/**
	 * Scrolls to the position's unscaled offset along the layout axis, keeping the other axis.
	 */
	private void applyArticlePosition(ScrollPosition position)
	{
		if (position == null || _tileBounds.isEmpty())
		{
			return;
		}
		final float scale = _scrollView.getScale();
		_applyingPosition = true;
		try
		{
			if (_layout == LayoutType.HORIZONTAL)
			{
				_scrollView.scrollToScaledPosition(position.getScrollOffset(), Math.round(_scrollView.getScrollY() / scale));
			}
			else
			{
				_scrollView.scrollToScaledPosition(Math.round(_scrollView.getScrollX() / scale), position.getScrollOffset());
			}
		}
		finally
		{
			_applyingPosition = false;
		}
	}

	// endregion

	// region Content lifecycle

	/**
	 * A new lifecycle pass starts: tiles that will get no window this pass leave their windows.
	 */
	void onLifecycleUpdateStarting()
	{
		final boolean[] willHaveWindow = new boolean[_tileInWindow.length];
		for (WindowLocation location : WindowLocation.values())
		{
			final int tile = tileForLocation(location);
			if (tile >= 0)
			{
				willHaveWindow[tile] = true;
			}
		}
		for (int i = 0; i < _tileInWindow.length; i++)
		{
			if (_tileInWindow[i] && !willHaveWindow[i])
			{
				_tileInWindow[i] = false;
				for (IContent content : _contentByTile.get(i))
				{
					content.getLifecycleDelegate().onOutside();
				}
			}
		}
	}

	/**
	 * Keeps the windows this article can fill around its focus tile: the vertical column for a vertical article,
	 * the row of tiles for a horizontal one.
	 */
	void updateWindowSize(WindowSize windowSize)
	{
		final int tileCount = _tileBounds.size();
		final int focusTile = clamp(_article.getScrollPosition().getFocusIndex(), 0, Math.max(0, tileCount - 1));
		if (_layout == LayoutType.HORIZONTAL)
		{
			windowSize.unconsumeAroundHorizontalSlice(_windowLimits, focusTile, 0, tileCount - 1);
		}
		else
		{
			windowSize.consumeVerticalSlice();
			windowSize.unconsumeAroundVerticalSlice(_windowLimits, focusTile, 0, tileCount - 1);
		}
		_windowCenter = windowSize.getCenterLocation();
		_windowFocusTile = focusTile;
		for (WindowLocation location : WindowLocation.values())
		{
			_windowEnabled[location.ordinal()] = windowSize.get(location);
		}
	}

	/**
	 * The tile a window location of this pass falls on, or -1.
	 */
	private int tileForLocation(WindowLocation location)
	{
		if (_windowCenter == null || !_windowEnabled[location.ordinal()])
		{
			return -1;
		}
		final int tile = _windowFocusTile + location.getDistanceFromInView() - _windowCenter.getDistanceFromInView();
		return tile >= 0 && tile < _contentByTile.size() ? tile : -1;
	}

	boolean addMemoryEstimate(WindowLocation location)
	{
		final int tile = tileForLocation(location);
		if (tile >= 0)
		{
			for (IContent content : _contentByTile.get(tile))
			{
				if (!_memoryManager.addContent(content, location, location.getLifecycleState()))
				{
					return false;
				}
			}
		}
		return true;
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
	{
		final int tile = tileForLocation(location);
		if (tile < 0)
		{
			return;
		}
		_tileInWindow[tile] = state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal();
		for (IContent content : _contentByTile.get(tile))
		{
			final IContentLifecycle delegate = content.getLifecycleDelegate();
			switch (state)
			{
				case IN_VIEW:
					delegate.onInView();
					break;
				case NEAR:
					delegate.onNear(location.getSubPriorityWithinWindow(), location);
					break;
				case FAR:
					delegate.onFar(location.getSubPriorityWithinWindow(), location);
					break;
				case OUTSIDE:
					delegate.onOutside();
					break;
				case EXIT_FAR:
					delegate.onExitFar();
					break;
			}
		}
	}

	// endregion

	// region IOverlayDataStore

	@Override
	public synchronized void storeDataForOverlay(Overlay overlay, Object data)
	{
		_overlayData.put(overlay, data);
	}

	@Override
	public synchronized Object retrieveDataForOverlay(Overlay overlay)
	{
		return _overlayData.get(overlay);
	}

	// endregion

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
