package is.today.restaurants.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.analytics.AnalyticsFolioController;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.toc.TocListView;
import is.today.restaurants.folioview.view.FolioDrawerLayout;
import is.today.restaurants.folioview.view.FolioView;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingArrayList;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.CollectionUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.DpsIterator;
import is.today.restaurants.utils.concurrent.CalledFromWrongThreadException;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controller for all folio content.
 * <p>
 * This controller is responsible for controlling all folio, article, and content views within a given
 * <code>Folio</code> data model object. These controlled views are the ones rendered to a user during
 * the act of reading.
 * <p>
 * This class is reponsible only for creating and managing the behavior of view elements that are
 * not related to displaying the table of contents. For instance, this class displays the underlying folio
 * article objects and dispatches events to those objects that allow them to handle scroll behavior,
 * for instance. Additionally, this class is responsible for content lifecycle management, asking the
 * content via article controllers to load/unload their content in response.
 * <p>
 * Finally, this class will dispatch events to hosted article controllers based on their depth of view, allowing
 * the article controllers to respond as necessary to changes in the scroll position.
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
	/**
	 * Cached length of the WindowLocation enum
	 */
	private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
	
	/**
	 * Factory used to create chrome and content view elements
	 */
	@Inject ViewFactory _viewFactory;
	
	/**
	 * Factory used to create and get controllers for articles and content
	 */
	@Inject ViewControllerFactory _controllerFactory;
	
	/**
	 * Folio view utilities for manipulating and providing information about the current folio
	 */
	@Inject FolioViewUtils _folioViewUtils;
	
	/**
	 * Device utilities for querying information about the current device
	 */
	@Inject DeviceUtils _deviceUtils;
	
	/**
	 * Service used to retrieve settings
	 */
	@Inject SettingsService _settingsService;
	
	/**
	 * Controller for event-based navigation
	 */
	@Inject NavigationController _navController;
	
	/**
	 * Manages analytics for folio loading
	 */
	@Inject AnalyticsFolioController _analyticsFolioController;
	
	/**
	 * Service for invoking callbacks related to a user's progression through different Activity lifecycle stages
	 */
	@Inject ActivityLifecycleService _activityLifecycleService;
	
	/**
	 * Service for managing content lifecycle and deciding what content gets loaded based on pattern and limited
	 * resources
	 */
	@Inject MemoryManager _memoryManager;
	
	/**
	 * Utilities for managing thread affinity and processing
	 */
	@Inject ThreadUtils _threadUtils;
	
	/**
	 * Current view model for considering various parts of the rendered folio
	 */
	@Inject FolioViewModel _folioViewModel;
	
	/**
	 * Told when the focus article changes.
	 */
	@Inject MediaPlaybackManager _mediaManager;
	
	/**
	 * Backing folio data model
	 */
	private Folio _folio = null;
	
	/**
	 * Set of indices for articles that were visible at the last scroll position change. This is
	 * used for detecting changes and setting the immediate visibility of an article accordingly.
	 */
	private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	
	/**
	 * Context used for view creation
	 */
	private Context _context = null;
	
	/**
	 * Scrollview which contains every article controller (thus, every article view and buried content view
	 */
	private ScrollView2D _scrollView = null;
	
	/**
	 * Current scale factor applied to the folio scroll view with which we will render all articles and view controllers
	 */
	private float _folioScale = 1f;
	
	/**
	 * Whether or not we got a request to synchronize scroll change events while we were updating
	 * and corresponding windows. We need to defer these events until we are done updating the regions, as the state might change, causing us to
	 * unnecessarily unload and load content.
	 */
	private boolean _needsLifecycleWindowUpdate = false;
	
	/**
	 * Whether or not this view is called within an activity cycle that is currently paused. When an activity pauses, we
	 * need to buffer present changes should we get any until we became active again. However, this can cause an issue,
	 * because onResume will come in before the positionChanged signal. As a result, we must use
	 * {@link ActivityLifecycleService#getActivityPostResumedSignal()} to determine when we are in the clear and can start
	 * responding to scroll change events again.
	 */
	private boolean _activityPaused = false;
	
	/**
	 * The change message we were handling for the last scroll event that happened while we were paused.
	 */
	private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
	
	/**
	 * Object used to copy and maintain state on the viable remaining windows
	 */
	private final WindowSize _remainingWindowSize = new WindowSize();
	
	/**
	 * Array of article controllers at each window locations. We use this in order to ensure we don't inadvertenly add
	 * multiple articles to the same window location.
	 */
	private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];
	
	/**
	 * Handler for folio scroll position change events
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
		new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
		{
			@Override
			public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
			{
				handleScrollPositionChange(message);
			}
		};
	
	/**
	 * Handler for pausing events
	 */
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity activity)
		{
			// Pauses of other activities, or pauses after onDestroy has cleared _folio, are
			// ignored.
			if (activity instanceof FolioActivity && _folio != null)
			{
				_activityPaused = true;
			}
		}
	};
	
	/**
	 * Handler for completed resume events. Once this has dispatched, we know that all callbacks will are clear, the state
	 * is what it should be, and we can safely start dispatching scroll change events again.
	 */
	private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity activity)
		{
			if (activity instanceof FolioActivity && _folio != null)
			{
				// Clear the flag before replaying; otherwise the replayed change would just be
				// buffered again.
				_activityPaused = false;
				
				// Only the most recent change received while paused is kept. The replay compares
				// that message's old and new values; earlier changes received during the pause are
				// not replayed.
				if (_scrollChangeWhilePaused != null)
				{
					handleScrollPositionChange(_scrollChangeWhilePaused);
					_scrollChangeWhilePaused = null;
				}
			}
		}
	};
	
	/**
	 * Handler for Activity destruction events
	 */
	private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity value)
		{
			if (value instanceof FolioActivity)
			{
				// Unregister from lifecycle events
				_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
				// The scroll position handler is not removed here; onDestroy removes it.
				_activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
				_activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
				_memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
			}
		}
	};
	
	/**
	 * Handler that replays content lifecycle windows in the event the memory pass had to be invalidated and rerun
	 */
	private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			// Replays using the folio's current scroll position, not any cached one.
			updateContentLifecycleWindows(_folio.getScrollPosition());
		}
	};
	
	/**
	 * Whether this controller should try to scale HTML articles to fill the available screen real estate.
	 */
	private final boolean _scaleHtmlArticlesToFill;
	
	/**
	 * Dimension to scale html articles to fill, if necessary.  This will be set once we first know how big the scroll view will be.
	 */
	private Dimension _scaleHtmlArticlesToFillDimension;
	
	/**
	 * Sparsearray maintaining references to any loaded article controllers created by this controller.
	 */
	private final SparseArray<ArticleViewController> _loadedArticleControllers;
	
	/**
	 * Sparsearray maintaining references to any unloaded article controllers created by this controller.
	 */
	private final SparseArray<ArticleViewController> _unloadedArticleControllers;
	
	/**
	 * Drawer used displaying the table of contents or rendering the folio content
	 */
	private final FolioDrawerLayout _drawerLayout;
	
	/**
	 * ListView used for displaying a table of contents
	 */
	private final TocListView _tocView;
	
	/**
	 * ViewGroup containing the folio's view.
	 */
	private final FolioView _folioView;
	
	/**
	 * Creates a new folio view controller for the given folio data model within the given context
	 * 
	 * @param folio
	 * @param context
	 */
	FolioViewController(Folio folio, Context context)
	{
		if (folio == null)
		{
			throw new IllegalArgumentException("Folio must not be null.");
		}
		if (context == null)
		{
			throw new IllegalArgumentException("Context must not be null.");
		}
		
		// Injection must run first, because the settings and view factory are used on the
		// following lines.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_context = context;
		_folio = folio;
		_scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
		_loadedArticleControllers = new SparseArray<ArticleViewController>();
		_unloadedArticleControllers = new SparseArray<ArticleViewController>();
		_drawerLayout = _viewFactory.createFolioView(_context);
		_tocView = (TocListView) _drawerLayout.findViewById(R.id.tocList);
		_folioView = (FolioView) _drawerLayout.findViewById(R.id.folioView);
		
		// Views are built on the first size change, because layout needs the real viewport size.
		_folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h)
			{
				initializeViews(w, h);
			}
		});
		
		// Register listener for scroll position change updates
		_folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}
	
	/**
	 * Initializes the views in preparation for drawing folio content
	 * 
	 * @param width
	 *            Width of the viewport containing the folio and table of contents view
	 * @param height
	 *            Height of the viewport containing the folio and table of contents view
	 */
	private void initializeViews(int width, int height)
	{
		// Views are initialized only once; later size changes are only logged.
		if (_scrollView == null)
		{
			_scrollView = _viewFactory.createScrollView(_context);
			
			// Register for scroll change events
			_scrollView.addScrollListener(this);
			
			_scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
			
			// This scrollview will contain all content from the folio as well as execute needed scroll-related logic
			_folioView.addView(_scrollView, 0);
			
			// Layout the _scroll view, to the right size given how its children views will potentially snap.
			layoutFolioScrollView(width, height);
			
			// Set the position to the beginning if needed
			if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
			{
				// At the beginning, set the folio position to the first article in reading order
				if (_folio.isRightBinding())
				{
					// Folio is right binding. Start by setting the last article
					Article endArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
					
					// With right binding, reading starts at the last article.
					_navController.setFolioPosition(endArticle);
				}
				else
				{
					// Start with the first article
					_navController.setFolioPosition(_folio.getArticles().get(0));
				}
			}
			else
			{
				// Folio was previously initialized. Scroll to the necessary position.
				scrollToCurrentPosition();
			}
			
			// Register for activity lifecycle changes
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
			_activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
			_activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
			// Registered before the first invalidation below, so a memory pass that is invalidated
			// can replay the windows.
			_memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
			
			// Initialize lifecycle management now that the controller is initialized and the windows are set
			_memoryManager.onLifecycleWindowsInvalidated();
		}
		else
		{
			// The views were already initialized (e.g. on rotation), which is not supported; only log it.
			DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
		}
	}
	
	/**
	 * Handles a change in position for the folio.
	 * <p>
	 * This method will run logic necessary to handle the scroll change event, including the following:
	 * - Updating the immediate visibility of any visible articles
	 * - Updating the lifecycle window sizes as needed to allow articles to load in a presistent area
	 * - Scrolling to the current position if necessary
	 * 
	 * @param message
	 */
	private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
	{
		// Check if we're paused. If so, buffer this for later
		if (!_activityPaused)
		{
			ScrollPosition oldPosition = message.getOldValue();
			ScrollPosition newPosition = message.getNewValue();
			
			// Update article immediate visibility based current visibility state
			if (oldPosition.getFirstIndex() != newPosition.getFirstIndex() || oldPosition.getLastIndex() != newPosition.getLastIndex())
			{
				// Visibility is recomputed only when the first or last visible index changes, not
				// on every scroll pixel.
				handleImmediateVisibilityChange(newPosition);
			}
			
			// Schedule a change in lifecycle if the focus has changed
			if (oldPosition.getFocusIndex() != newPosition.getFocusIndex())
			{
				// Media and lifecycle windows react only to a change of the focus article.
				_mediaManager.onFocusArticleChanged();
				_memoryManager.onLifecycleWindowsInvalidated();
			}
			
			// If we did not send this scroll change, tell our scroll view to respond as appropriate (including making sure
			// the appropriate scroll change is correct)
			if (message.getSender() != this)
			{
				// We must finish again, just in case we have an overscroll to handle
				_scrollView.finishAnimation();
				// Only changes made elsewhere, for example navigation, move the scroll view.
				// Changes that came from onScrollChanged are skipped to avoid a scroll feedback
				// loop.
				scrollToCurrentPosition();
			}
		}
		else
		{
			// Buffer for later if we're paused
			_scrollChangeWhilePaused = message;
		}
	}
	
	/**
	 * Will set the size of the folio scroll view to match the dimensions of the folio and the
	 * available window size.
	 * 
	 * @param availableWidth
	 *            Width of the device window in which the folio has to display.
	 */
	private void layoutFolioScrollView(int availableWidth, int availableHeight)
	{
		// Get the folio dimensions if not being scaled to fill. If we want to scale, then we will be using the available dimensions
		Dimension folioDimens;
		if (_scaleHtmlArticlesToFill)
		{
			// In fill mode the viewport itself becomes the folio dimension, so both scales are 1
			// and the folio scale is fixed at 1.0.
			_scaleHtmlArticlesToFillDimension = new Dimension(availableWidth, availableHeight);
			folioDimens = _scaleHtmlArticlesToFillDimension;
			_folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
		}
		else
		{
			folioDimens = _folioViewUtils.getCurrentFolioDimensions(_folio);
		}
		
		// Maximum threshold that folio scaling can be multiplied by.
		float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
		
		// Get the scale between the folio and available space.
		float horizontalScale = (float) availableWidth / folioDimens.width;
		// Scales are available size over folio size. For a 1080x1920 viewport and a 768x1024 folio
		// these are 1.40625 and 1.875. The smaller one is then capped by the maximum: with the
		// default 1 the scale is 1.0; with a maximum of 2 it is 1.40625, giving a 1080x1440 scroll
		// view.
		float verticalScale = (float) availableHeight / folioDimens.height;
		
		if (_scaleHtmlArticlesToFill)
		{
			// Since we're going to scale html articles to fill rather than keep with consistent aspect ratio, we just scale these to 100%
			_folioScale = 1.0f;
		}
		else
		{
			// Folios should always respect their aspect ratio. Choose the minimum scale as the overall scale.
			_folioScale = Math.min(Math.min(horizontalScale, verticalScale), scaleUpFoliosMaximum);
		}
		
		// Update folio view model with anchor scale
		_folioViewModel.setCurrentFolioAnchorScale(_folioScale);
		
		// Get the scaled folio dimensions by multiplying out by the scale.
		int scaledFolioWidth = Math.round(_folioScale * folioDimens.width);
		int scaledFolioHeight = Math.round(_folioScale * folioDimens.height);
		
		// Update the scale and scaling factor.
		_scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledFolioWidth, scaledFolioHeight), true);
		
		// Update the layout to the new dimensions and center.
		FrameLayout.LayoutParams feedParams = new FrameLayout.LayoutParams(scaledFolioWidth, scaledFolioHeight, Gravity.CENTER);
		
		_scrollView.setLayoutParams(feedParams);
		
		// One horizontally snapping chunk per article
		int chunkCount = _folio.getArticles().size();
		// Scrollable content is measured in unscaled folio units: one horizontally snapping chunk
		// per article, each one folio wide, and one chunk vertically.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, folioDimens.width, chunkCount, folioDimens.height, 1);
	}
	
	/**
	 * Retrieves whether the application should scale html articles to fill the available space.
	 */
	private boolean getScaleHtmlArticlesToFill()
	{
		Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
		// A missing setting is treated as false.
		return scaleHtmlArticlesToFill == null ? false : scaleHtmlArticlesToFill.booleanValue();
	}
	
	/**
	 * Get the maximum factor by which folios may be scaled up to fill the available space when it's
	 * larger than the folio.<br />
	 * Default value is 1, which means content won't be scaled up. Values below 1 are raised to 1.
	 */
	private float getScaleUpFoliosMaximum()
	{
		Float scaleUpFoliosMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
		// A missing setting means 1. Values below 1 are raised to 1, so this cap never forces a
		// scale below the fit scale.
		return Math.max(scaleUpFoliosMaximum == null ? 1f : scaleUpFoliosMaximum, 1f);
	}
	
	/**
	 * Updates the current lifecyle windows based on the given scroll position.
	 * 
	 * @param scrollPosition
	 *            Current scroll position
	 */
	private void updateContentLifecycleWindows(ScrollPosition scrollPosition)
	{
		// Lifecycle windows are changed only on the main thread; any other thread throws.
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
		}
		// If a pass is already running, for example re-entered from a callback during this pass,
		// only record the request; it is replayed once the current pass ends.
		if (!_memoryManager.isMemoryPassActive())
		{
			// Start memory manager to get memory budget to use.
			_memoryManager.startMemoryPass();
			
			// Reset the remaining window size tracker, allowing us to locate appropriate windows of content
			_remainingWindowSize.setLocationsToInitialValues();
			
			// Reset the array that gives us a controller for any given window
			for (int i = 0; i < _controllerAtWindowLocation.length; i++)
			{
				// Cleared every pass, so the uniqueness check below only compares claims within
				// this pass.
				_controllerAtWindowLocation[i] = null;
			}
			
			// Copy an array of all controllers we were maintaining; we will remove one every time we re-add the controller.
			// This simply allows us to easily clean up any old controllers for articles we're no longer displaying afterwards
			final Set<ArticleViewController> outdatedControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
			// Holds only controllers that received at least one window. A controller that was
			// visited but got no windows is neither outdated nor active, so it is neither disabled
			// nor notified in this pass.
			final Set<ArticleViewController> activeControllers = new HashSet<ArticleViewController>();
			
			// Get all folio articles and some state so that we can do our iteration properly
			final SignalingArrayList<Article> articles = _folio.getArticles();
			final int focusIndex = scrollPosition.getFocusIndex();
			// The walk starts at the focus index and moves outward, so windows are handed out in
			// order of nearness to the focus. Each article can only take windows still enabled in
			// _remainingWindowSize after the articles visited before it.
			final DpsIterator<Article> iterator = new DpsIterator<Article>(articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
			
			// States used to track our place in the iterator and keep track of the lowest and highest indicies we see
			int lowestVisitedIndex = focusIndex;
			int highestVisitedIndex = focusIndex;
			int index = 0;
			
			// Try to get a content window for each article
			while (iterator.hasNext())
			{
				// The index must be read before next() advances the iterator. An article skipped
				// by the direction check below never gets a controller, so it never leaves
				// outdatedControllers and is disabled once the walk ends.
				index = iterator.getIndexOfNextItem();
				
				// Monitor lowest and highest visited index
				if (index > focusIndex)
					highestVisitedIndex = index;
				else if (index < focusIndex)
					lowestVisitedIndex = index;
				
				// Get the next article
				final Article article = iterator.next();
				
				// Determine whether we are looking for a new content window. For all left and right side articles, we must have an enabled window of
				// that direction. Otherwise, we need not waste time looking for things to add
				if ((index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) || (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()))
				{
					// Directional walk has been shutoff, no need to descend in this direction. Don't try to add any more
					// content that way.
					continue;
				}
				
				// The distance is counted in model order for either binding, as in the distance loop
				// below, so the focus article gets 0.
				final int distance = index - focusIndex;
				
				// Get a controller for this article, remove it from the set of controllers we no longer need, and determine its initial window size.
				final ArticleViewController articleController = getArticleController(article, index, distance, distance == 0);
				outdatedControllers.remove(articleController);
				final WindowSize articleViewWindowSize = articleController.getWindowSize();
				
				// If this is the focus article, copy the remaining window size as this article's preferred, and set its center to be IN_VIEW.
				if (index == focusIndex)
				{
					// Copy all enabled windows to this article and set the center to be in view
					articleViewWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
					// The focus article may take any remaining window, and its center is always
					// IN_VIEW.
					articleViewWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
				}
				else if (index > focusIndex)
				{
					// Articles to the right may only take right-side windows; the left branch
					// mirrors this.
					articleViewWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
				}
				else
				{
					// Must be less than
					articleViewWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
				}
				
				// Disable any windows that absolutely we know cannot be satisfied
				articleController.updateWindowSize(articleViewWindowSize);
				
				// Based on this decision, we now know that we need to disable all windows of equal or larger priority than the windows that were enabled
				// for this controller. Doing so will ensures this controller is never merged with another article, since it will not receive any windows
				// to render into.
				_remainingWindowSize.disableFrom(articleViewWindowSize);
				
				// Iterate through each location available, add this controller to that window location to labe that location as being something
				// we cannot ask for again, and add this controller to our list of active controllers.
				for (WindowLocation loc : WindowLocation.values())
				{
					if (articleViewWindowSize.get(loc))
					{
						final int i = loc.ordinal();
						
						// Should NEVER be non-null, but we check because we're being cautious here
						if (_controllerAtWindowLocation[i] != null)
						{
							// Each window location may be claimed by only one controller per pass.
							// Slots are cleared at the start of every pass, so a second claim in
							// the same pass throws.
							throw new IllegalStateException("Article controller was not null at location " + loc);
						}
						
						// Store this controller
						_controllerAtWindowLocation[i] = articleController;
						
						// Mark this controller as active
						activeControllers.add(articleController);
					}
				}
				
				// Determine whether we still should continue
				if (index == focusIndex)
				{
					// For the focus article, we need at least one active window
					if (!_remainingWindowSize.containsEnabledWindowLocation())
					{
						// We never got a single window for the content, let's stop.
						break;
					}
				}
				else if (index > focusIndex)
				{
					// Determine whether we should continue to walk right or left, depending on whether there are enabled left or right side windows left.
					if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && (lowestVisitedIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation()))
					{
						// Stop the walk once the right side has no windows left and the left side
						// is either exhausted (index 0 already visited) or has no windows either.
						// With focus 0, lowestVisitedIndex stays 0, so the walk ends as soon as
						// the right-side windows run out.
						break;
					}
				}
				else
				{
					// Determine whether we should continue to walk right or left, depending on whether there are enabled left or right side windows left.
					if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && (highestVisitedIndex >= articles.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation()))
					{
						// This mirrors the right-side check: stop once no left windows remain and
						// the right side is exhausted (last index visited) or has no windows.
						break;
					}
				}
			}
			
			// Disable and remove all controllers that are outdated
			for (final ArticleViewController controller : outdatedControllers)
			{
				disableArticleController(controller);
			}
			
			// Notify all controllers that we are updating content lifecycle
			for (ArticleViewController controller : activeControllers)
			{
				// CONTRACT: All controllers, before this call, have no active windows. We must do whatever preparations are needed to
				// receive windows beyond this point.
				controller.onLifecycleUpdateStarting();
			}
			
			// Update the distance from focus for all articles
			for (ArticleViewController controller : activeControllers)
			{
				// Get the index for this controller and determine whether it is in focus
				final int controllerIndex = controller.getIndex();
				// Negative for articles before the focus; zero only for the focus article itself.
				final int articleDistance = controllerIndex - focusIndex;
				
				// Notify the controller of the distance from focus
				controller.setDistanceFromFocusArticle(articleDistance, articleDistance == 0);
				
				// Reset the article scale of articles that are not the focused article.  This is done here instead of in the ArticleViewController
				// because sometimes the article in question has been removed from the user's view by the time our lifecycle controller invokes this method.
				if (articleDistance != 0)
				{
					// Non-focused articles go back to their default scale.
					controller.setArticleScaleToDefault();
				}
			}
			
			// Iterate through all elements and add memory estimates. We do this before adding any content.
			int indexOfFarThreshold = WINDOW_LOCATION_LENGTH;
			for (int i = 0; i < WINDOW_LOCATION_LENGTH; i++)
			{
				final ArticleViewController controller = _controllerAtWindowLocation[i];
				// Estimates are added in WindowLocation ordinal order and stop at the first
				// failure. If there are 6 locations and the estimate fails at ordinal 3, locations
				// 0-2 get their own lifecycle state and 3-5, including the failing one, are set to
				// FAR. When nothing fails, the threshold stays at the enum length and nothing is
				// set to FAR.
				if (controller != null && !controller.addMemoryEstimate(WindowLocation.values()[i]))
				{
					DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);
					indexOfFarThreshold = i;
					break;
				}
			}
			
			// Mark all windows from the threshold on as FAR
			for (int i = indexOfFarThreshold; i < WINDOW_LOCATION_LENGTH; i++)
			{
				// The FAR pass runs before the normal pass, and each window is addressed
				// separately. A controller holding windows on both sides of the threshold
				// therefore gets FAR for some locations and their real states for others.
				final ArticleViewController controller = _controllerAtWindowLocation[i];
				if (controller != null)
				{
					// Mark the content window as FAR
					controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
				}
			}
			
			// Give each window before the threshold the lifecycle value of its location
			for (int i = 0; i < indexOfFarThreshold; i++)
			{
				final ArticleViewController controller = _controllerAtWindowLocation[i];
				if (controller != null)
				{
					// Update the content window and provide this location, since the controller does not know it.
					final WindowLocation windowLocation = WindowLocation.values()[i];
					controller.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
				}
			}
			
			// End the content lifecycle update. This allows memory manager to notify the controllers of any needed memory changes.
			_memoryManager.endMemoryPass();
			
			// Clear the flag before recursing so that only requests made during the replay trigger
			// another one.
			if (_needsLifecycleWindowUpdate)
			{
				// Reset that we have not gotten such a request
				_needsLifecycleWindowUpdate = false;
				
				// We got a request to perform this again after our last load. Let's try again to make sure all windows states are synchronized,
				// then (presumably) we're done.
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
				// The replay uses the folio's current position, not the argument, because the
				// position may have moved while the pass ran. If another request arrives during
				// the replay, the method recurses again.
				updateContentLifecycleWindows(_folio.getScrollPosition());
			}
		}
		else
		{
			_needsLifecycleWindowUpdate = true;
		}
	}
	
	/**
	 * Handles any change in immediate visibility given the new scroll position. This allows us to respond as articles appear/disappear so that we may
	 * pause or resume state accordingly.
	 * 
	 * @param newPosition
	 */
	private void handleImmediateVisibilityChange(ScrollPosition newPosition)
	{
		// We won't remove these articles unless we find them to be visible in this new position
		final Set<Integer> lastVisibleSet = _lastVisibleWindowSet;
		// The previous set is kept locally. Indices still visible are removed from it, so what
		// remains are the articles that left the view. For example, going from 2..3 to 3..4 marks
		// 3 and 4 visible and 2 not visible.
		_lastVisibleWindowSet = new HashSet<Integer>();
		
		// Notify all now-visible articles that they are visible
		for (int i = newPosition.getFirstIndex(); i <= newPosition.getLastIndex(); i++)
		{
			// Get the controller based on the current last visible index
			final ArticleViewController controller = getArticleController(_folio.getArticles().get(i), i, i - newPosition.getFocusIndex(), true);
			
			// Immediately set visibility
			controller.setImmediateVisibility(true);
			
			// Move from the old set to the new set
			lastVisibleSet.remove(i);
			_lastVisibleWindowSet.add(Integer.valueOf(i));
		}
		
		// Non-visible controllers remain in the set at this point. Notify them that they are no longer immediately visible
		for (final Integer i : lastVisibleSet)
		{
			// Leftover indices are looked up among loaded controllers only; an article whose
			// controller was already disabled gets no call.
			final ArticleViewController controller = _loadedArticleControllers.get(i.intValue());
			if (controller != null)
			{
				controller.setImmediateVisibility(false);
			}
		}
	}
	
	@Override
	public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		final int leftIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		final int rightIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		
		/*
		 * The reason we have this extra index check is that we want the focus index to be a bit more representative. During regular travel, the left and right
		 * indices should return the same index *most* of the time (except when equally divided). However, when searching or using bookmarks, the scroll positions
		 * we get will be a bit more odd and might confuse the client (especially since we use the focus index to determine the center article).
		 */
		final int currentFocusIndex = _folio.getScrollPosition().getFocusIndex();
		
		final int focusIndex;
		// The focus index changes only once both viewport edges have moved past it. With current
		// focus 3: left 4, right 4 gives 4; left 3, right 4 keeps 3; left 2, right 3 gives 3. This
		// keeps the focus stable while an article boundary sits inside the viewport.
		if (leftIndex >= currentFocusIndex && rightIndex > currentFocusIndex)
		{
			focusIndex = leftIndex;
		}
		else if (leftIndex < currentFocusIndex && rightIndex <= currentFocusIndex)
		{
			focusIndex = rightIndex;
		}
		else
		{
			focusIndex = currentFocusIndex;
		}
		
		final ScrollPosition scrollPosition = new ScrollPosition(scrollX, leftIndex, rightIndex, focusIndex);
		
		// This controller passes itself as the sender, so handleScrollPositionChange does not
		// scroll the view back in response to its own event.
		_folio.setScrollPosition(scrollPosition, this, false);
	}
	
	/**
	 * Returns the outermost view containing this controller's UI elements. This can be used directly with view hierarchies.
	 */
	public View getView()
	{
		return _drawerLayout;
	}
	
	/**
	 * Notifies the controller that the owning container has been destroyed. This allows the controller to remove all events and references,
	 * allowing all object to be cleaned up by the Java garbage collector.
	 */
	public void onDestroy()
	{
		// Unregister from scroll position changed events
		if (_folio != null)
		{
			_folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
			// With _folio null, the lifecycle handlers ignore any later pause or resume events.
			_folio = null;
		}
		
		// Notify the list view that we're destroying, so it can do any cleanup it needs
		if (_tocView != null)
		{
			_tocView.onDestroy();
		}
		
		// Destroy all controllers. We do this from a clone of the controller array so that we don't inadvertently alter the collection we're working through.
		final SparseArray<ArticleViewController> clonedControllers = _loadedArticleControllers.clone();
		// A clone is iterated because disableArticleController removes entries from
		// _loadedArticleControllers.
		for(int i = 0; i < clonedControllers.size(); i ++)
		{
			// Remove the content of the article controller and disable it
			disableArticleController(clonedControllers.valueAt(i));
		}
		
		// Remove all articles from cloned controller array (to help de-allocate things)
		clonedControllers.clear();
		
		// Notify any listeners that we are no longer working with this folio
		_analyticsFolioController.notifyOfRemovingFolio();
	}
	
	/**
	 * Disables the given <code>ArticleViewController</code> instance and removes its content.
	 * 
	 * @param controller
	 *            Controller for the article being disabled
	 */
	private void disableArticleController(ArticleViewController controller)
	{
		// Remove all content and disable the article controller.
		controller.removeContentAndDisableController();
		
		// Remove the controller from our array of active controllers.
		final int index = controller.getIndex();
		// Each index lives in at most one of the two arrays. Disabling an index that is not loaded
		// throws, and so does an index that already has an unloaded controller.
		if (_loadedArticleControllers.get(index) == null)
		{
			throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
		}
		
		// First, remove the loaded article controller for this index
		_loadedArticleControllers.remove(index);
		
		// Next, add this controller to the list of unloaded article controllers for this spot
		if (_unloadedArticleControllers.get(index) != null)
		{
			throw new IllegalStateException("We already created a controller for article with index " + index);
		}
		_unloadedArticleControllers.put(index, controller);
	}
	
	/**
	 * Either gets or creates an article controller for the given <code>Article</code> data model. Once an article is loaded, the controller is added to the view,
	 * sized accordingly, and positioned in its proper place relative to the current folio.
	 * 
	 * @param article
	 *            The article data model for which we are getting a controller
	 * @param modelIndex
	 *            Index of the article (appropriate to the left-to-right binding order of the folio)
	 * @param distanceFromFocus
	 *            Number of articles between this article and the current focus article
	 * @param loadRequested
	 *            Whether load is requested on this controller.
	 * @return ArticleViewController for the given article and parameters
	 */
	private ArticleViewController getArticleController(Article article, int modelIndex, int distanceFromFocus, boolean loadRequested)
	{
		// Try to get or create the article controller and set the appropriates attributes on the controller's view.
		ArticleViewController controller = _loadedArticleControllers.get(modelIndex);
		
		// If there is no current controller for this place, then we will set it up.
		if (controller == null)
		{
			// Look for a previously unloaded controller for this place that can be reused.
			controller = _unloadedArticleControllers.get(modelIndex);
			
			// If there was no controller found from before, let's create one.
			if (controller == null)
			{
				
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", modelIndex, article.getId());
				
				// Create the controller.
				controller = _controllerFactory.createArticleController(article, modelIndex, _context, distanceFromFocus, loadRequested, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);
				
				// Only used outside fill mode.
				Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
				final RelativeLayout.LayoutParams articleControllerLayoutParams;
				if (_scaleHtmlArticlesToFill)
				{
					// In fill mode every article takes the full viewport size stored during
					// layout, not the folio dimensions.
					articleControllerLayoutParams = new RelativeLayout.LayoutParams(
							_scaleHtmlArticlesToFillDimension.width,
							_scaleHtmlArticlesToFillDimension.height);
					
					// Account for horizontal margin based on the dimensions and model index.
					articleControllerLayoutParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * modelIndex;
				}
				else
				{
					articleControllerLayoutParams = new RelativeLayout.LayoutParams(
							dimension.width, dimension.height);
					
					// Account for horizontal margin based on the dimensions and model index.
					articleControllerLayoutParams.leftMargin = dimension.width * modelIndex;
				}
				
				// Set the ID as the index. This gives us a way to associate index with a view for our controller.
				controller.getView().setId(modelIndex);
				
				// Add the controller to view
				_scrollView.addView(controller.getView(), articleControllerLayoutParams);
				
				// Ensure that the appropriate code gets executed to update the current layout once we know which articles we're viewing
				updateFlattenedArticlePosition(controller, distanceFromFocus);
			}
			else
			{
				// Remove it from the unloaded controllers
				_unloadedArticleControllers.remove(modelIndex);
				
				// This is not a new controller, so let's reset it. Specifically:
				// - Enable this controller so that it may receive further lifecycle updates
				// - Update its flattened position
				// - Update its distance from the focus article
				controller.enableController();
				// A reused controller is re-enabled before its position and distance are updated.
				// New controllers get their distance through the factory instead.
				updateFlattenedArticlePosition(controller, distanceFromFocus);
				controller.setDistanceFromFocusArticle(distanceFromFocus, loadRequested);
			}
			
			// Add it to our collections (either of these controllers are going into our collection of loaded controllers
			_loadedArticleControllers.put(modelIndex, controller);
		}
		else
		{
			// Since this was already showing, we need to update the position within the folio view to indicate we were previously at a better location than we
			// might think we are now
			updateFlattenedArticlePosition(controller, distanceFromFocus);
		}
		
		return controller;
	}
	
	/**
	 * Method for updating the flattened position of the given controller within the navigation controller. This method only assumes to go in one direction, and
	 * will ensure that this direction is appropriately handled.
	 * 
	 * @param controller
	 * @param newDistanceFromFocus
	 */
	private void updateFlattenedArticlePosition(ArticleViewController controller, int newDistanceFromFocus)
	{
		// Nothing is done for the focus article itself. Only articles with a horizontal layout
		// policy are moved: one before the focus is set to its last position and one after it to
		// its first, so moving onto it continues from the adjacent edge.
		if (newDistanceFromFocus != 0)
		{
			// Get the chunk we're exiting or entering based on distance from the focus index
			final Article chunk = controller.getArticle();
			
			// Update the article position by setting it to the first or last position, depending on the direction.
			if (newDistanceFromFocus < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(chunk, null) == LayoutType.HORIZONTAL)
			{
				_navController.setArticlePosition(chunk, NavigationController.ArticleBoundary.LAST);
			}
			else if (newDistanceFromFocus > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(chunk, null) == LayoutType.HORIZONTAL)
			{
				_navController.setArticlePosition(chunk, NavigationController.ArticleBoundary.FIRST);
			}
		}
	}
	
	/**
	 * Scrolls the horizontal position of the view to the focus index of the folio's scroll position.
	 */
	private void scrollToCurrentPosition()
	{
		// Get the folio dimensions we're rendering at
		Dimension dimensions = _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : _folioViewUtils.getCurrentFolioDimensions(_folio);
		
		// Get the current focus index and get position to scroll to
		int xPosToScrollTo = dimensions.width * _folio.getScrollPosition().getFocusIndex();
		
		// Scroll to it.
		_scrollView.scrollToScaledPosition(xPosToScrollTo, 0);
	}
}
