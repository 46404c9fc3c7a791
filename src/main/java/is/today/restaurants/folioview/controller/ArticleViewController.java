/*
 * Builds the view for one folio article and fills it with a content controller once article tiles
 * exist, or with an info placeholder while the article manifest is not loaded. The constructor
 * injects dependencies, creates the container ArticleView and runs initContentViews. That method
 * seeds content from cached article data on disk when the manifest is not loaded yet. A
 * change-signal handler waits for the manifest to load, drops the cached data and reruns
 * displayArticleContent on the UI thread. Later lifecycle, visibility, window-size, memory and
 * scale calls are passed on to the content controller when one exists.
 */
package is.today.restaurants.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.folioview.cache.ArticleCacheUtilities;
import is.today.restaurants.folioview.view.ArticleInfoView;
import is.today.restaurants.folioview.view.ArticleView;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {
	
	/**
	 * Injected fields stay null until the graph call in the constructor. They are package-private
	 * so the inject adapter can assign them.
	 */
	@Inject
	ViewControllerFactory _controllerFactory;
	
	@Inject
	ViewFactory _viewFactory;
	
	@Inject
	ArticleCacheUtilities _articleCacheUtilities;
	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	@Inject
	ThreadUtils _threadUtils;
	
	@Inject
	MemoryManager _memoryManager;
	
	@Inject
	NavigationController _navController;

	private Article _article = null;
	private int _index = -1;
	/**
	 * Non-null only while the manifest is unloaded and a cache read succeeded. A content
	 * controller created in that state is seeded from it.
	 */
	private ArticleDescriptor _cachedArticle = null;
	private Context _context = null;
	private ArticleContentViewController _contentController = null;
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private Dimension _scaleHtmlArticlesToFillDimension = null;
	private WindowSize _windowSize = new WindowSize();
	private float _scale = 1.0f;	
	private final ArticleView _articleView;
	private ArticleInfoView _articleInfoView;
	
	/**
	 * Reused for every manifest-load event. After content changes, the memory manager is told its
	 * lifecycle windows are invalid.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		public void run() {
			displayArticleContent();
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {		
		@Override
		public void onDispatch(List<PropertyChange<Article>> msg) {
			for (PropertyChange<Article> change : msg) {
				// Only the first change named "isArticleManifestLoaded" in a batch is handled; the
				// return skips the rest.
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
					// Repeats the right-binding reset from initContentViews now that the manifest
					// has loaded.
					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
						resetRightBindingPositionToBeginning();
					}
					
					// Clear the cached article data and tell content controller to use the parsed article data
					_cachedArticle = null;
					// displayArticleContent adds and removes views, so it is run through
					// ThreadUtils on the UI thread instead of in this handler.
					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					
					return;
				}
			}	
		}
	};
	
	/**
	 * Throws IllegalArgumentException if article or context is null.
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		
		// Must come before createArticleView below, because _viewFactory is null until injection.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		_articleView = _viewFactory.createArticleView(_context);
		initContentViews();
	}
	
	private void initContentViews() {
		_cachedArticle = null;
		// Snapshot taken before the handler is attached; the check after addSignalHandlers
		// compares against it.
		boolean wasArticleManifestLoaded = _article.isArticleManifestLoaded();
		// Initialize the article with whatever cached data we have
		if (!wasArticleManifestLoaded) {
			File root = _article.getRoot();
			// May return null. Then, unless the manifest is loaded, nothing is displayed yet.
			_cachedArticle = _articleCacheUtilities.readCachedArticleData(root);
		}
		
		if (wasArticleManifestLoaded || _cachedArticle != null) {
			displayArticleContent();
		}
		
		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
			resetRightBindingPositionToBeginning();
		}
		
		// A manifest that finishes loading between the snapshot and this line fires no handler, so
		// the next block catches that case.
		addSignalHandlers();
		
		if (!wasArticleManifestLoaded && _article.isArticleManifestLoaded()) {
			_cachedArticle = null;
			displayArticleContent();
		}
		
		// If the manifest is still not loaded and no content controller was created, display the info view
		// Note the content controller will be set by calling displayArticleContent() if the necessary tiles are present
		synchronized (this) {
			// Uses the same lock as the content-creation block in displayArticleContent. The
			// placeholder is added only if no content controller exists and the manifest is still
			// unloaded.
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// article info layout
				_articleInfoView = (ArticleInfoView) inflater.inflate(2130903051, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}	
		}
	}
	
	private void addSignalHandlers() {
		// Paired with removeSignalHandlers, which removeContentAndDisableController calls and
		// enableController undoes.
		_article.getChangedSignal().add(_changeHandler);
	}
	
	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}
	
	private void resetRightBindingPositionToBeginning() {
		// A right-binding article with horizontal layout starts at its LAST boundary. Any other
		// case, such as a right-binding vertical article, uses FIRST.
		_navController.setArticlePosition(_article, 
				_article.getFolio().isRightBinding() && 
				_folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL ?
				NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}
	
	// Pull content from _cachedArticle object if it is not null
	void displayArticleContent() {		
		// If a controller exists, it is refreshed. Otherwise one is created only when tiles are
		// available. With neither, nothing changes and any info view stays.
		if (_contentController != null) {
			_contentController.updateContent();
			
			// If the article is loaded now, clear the cached article object
			if (_article.isArticleManifestLoaded()) {
				_cachedArticle = null;
			}
		} else if (_folioViewUtils.getCurrentArticleTiles(_article, null) != null) {
			synchronized (this) {
				// Remove article info view before adding new content
				if (_articleInfoView != null) {
					// The placeholder is taken off the container and released before the content
					// controller's view becomes its child.
					_articleView.removeAllViews();
					_articleInfoView.removeContent();
					_articleInfoView = null;
				}
				
				// Init content controller with either the cached article data, or the parsed article data
				_contentController = _controllerFactory.createArticleContentController(_article, _cachedArticle, _context,
						_distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
				View view = _contentController.getView();
				_articleView.addView(view);	
			}			
		}
	}
	
	public Article getArticle(){
		return _article;
	}
	
	/**
	 * Detaching the handler stops a manifest load from rebuilding content while disabled. The
	 * controller is kept, so enableController can restore it.
	 */
	public void removeContentAndDisableController() {
		removeSignalHandlers();
		if (_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}
	
	/**
	 * Reattaches the handler, then refreshes or creates the controller before enabling it.
	 */
	public void enableController() {
		addSignalHandlers();
		displayArticleContent();
		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	/**
	 * Values are stored even without a controller so that one created later gets them as
	 * constructor arguments. The info view receives only the distance.
	 */
	void setDistanceFromFocusArticle(int distance, boolean visible) {
		_distanceFromFocusArticle = distance;
		_visibleToUser = visible;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distance, visible);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distance);
		}
	}
	
	void setImmediateVisibility(boolean visible) {
		// Does nothing when the visibility is unchanged.
		if (_visibleToUser != visible) {
			_visibleToUser = visible;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(visible);
			}
		}
	}

	int getIndex() {
		return _index;
	}

	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	void updateWindowSize(WindowSize windowSize) {
		// Without a content controller, the article still takes one vertical slice of the shared
		// window size.
		if (_contentController == null) {
			windowSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(windowSize);
		}
	}

	WindowSize getWindowSize() {
		return _windowSize;
	}

	boolean addMemoryEstimate(WindowLocation location) {
		// Returns true when there is no controller; otherwise returns the controller's result.
		return _contentController == null || _contentController.addMemoryEstimate(location);
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(location, state);
		}
	}
	
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	public View getView() {
		return _articleView;
	}
}
