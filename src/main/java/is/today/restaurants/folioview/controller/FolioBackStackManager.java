package is.today.restaurants.folioview.controller;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * Keeps a bounded history of reading positions (folio focus, plus the in-article position for
 * horizontal articles) so the reader can step back. The top of the stack is the current position.
 */
public class FolioBackStackManager {
	
	/**
	 * Sentinel meaning "no article position recorded". goBackToLastSavedLocation compares it by
	 * reference, so an equal but separate instance counts as a real position.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

	private Folio _folio = null;
	
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
	
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	FolioViewUtils _folioViewUtils;
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> msg) {
			// We only want to try and save changes if we aren't navigating back
			if (msg.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> msg) {
			// We only want to try and save changes if we aren't navigating back
			if (msg.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};
		
	// Track when the articles load so we can add the horizontal position changed handler to each one that is horizontal
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {		
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(change.getChangedObject());
					return;
				}
			}	
		}
	};
	
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
		if (folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		
		// Every article gets the change handler. Horizontal articles that are already loaded get
		// the scroll handler now; the rest get it when their manifest loads.
		for (Article a : _folio.getArticles()) {
			a.getChangedSignal().add(_changeHandler);
			
			// Add the horizontal position changed handler to any articles that are already loaded
			if (a.isArticleManifestLoaded()) {			
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(a, null) == LayoutType.HORIZONTAL) {
					a.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}				
				// indexOf is linear, so this loop is quadratic in the number of articles.
				if (_folio.getArticles().indexOf(a) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
			}
		}
	}
	
	private void parsedArticle(Article article) {
		if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}			
		// A position is saved only when the parsed article is the focused one.
		if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}
	
	private void saveReadingPosition(ReadingPosition readingPosition) {
		_readingPositions.push(readingPosition);
		// record up to 26 reading positions
		if (_readingPositions.size() > 26) {
			_readingPositions.remove(0);
		}
		
		// Listeners are notified only when going back is possible, which needs at least two
		// entries.
		if (canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}
	
	private void saveCurrentReadingPosition() {
		boolean shouldSave = false;
		
		// See if we are in the middle of navigating to a specific reading position, in which
		// case the _readingPositions stack should have an unsaved position as the peak item
		ReadingPosition currentReadingPosition = null;
		// With an empty stack, the current folio position becomes the baseline and is saved unless
		// the rules below veto it.
		if (_readingPositions.isEmpty()) {
			currentReadingPosition = new ReadingPosition();
			currentReadingPosition.folioPosition = _folio.getScrollPosition();
			shouldSave = true;
		} else {
			// Otherwise the comparison is made against the top entry, which during a
			// back-navigation is the target position.
			currentReadingPosition = _readingPositions.peek();
		}
		ScrollPosition currentFolioPosition = currentReadingPosition.folioPosition;
		
		// Save off the current focus index
		int storedFocusIndex = currentFolioPosition.getFocusIndex();
		ScrollPosition folioPosition = _folio.getScrollPosition();
		int newFolioFocusIndex = folioPosition.getFocusIndex();
		
		ReadingPosition readingPosition = new ReadingPosition();
		readingPosition.folioPosition = currentFolioPosition;
		
		Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
		
		// Handle backwards reading in right bound Folios
		if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentFolioPosition)) {
			shouldSave = false;
		}
		// If the focus index changed
		else if (newFolioFocusIndex != storedFocusIndex) {
			// Save that focus index
			readingPosition.folioPosition = new ScrollPosition((folioDimensions.width*newFolioFocusIndex), newFolioFocusIndex, newFolioFocusIndex, newFolioFocusIndex);
			shouldSave = true;
		}
		
		// newFolioFocusIndex is used directly as an index into the article list.
		Article focusArticle = _folio.getArticles().get(newFolioFocusIndex);
		LayoutType portraitLayoutPolicy = focusArticle.getPortraitLayoutPolicy();
		
		// Without a portrait layout policy nothing is saved
		if (portraitLayoutPolicy == null) {
			shouldSave = false;
		}
		// If the portrait orientation is horizontal, we will want to save the current article visible rect
		else if (portraitLayoutPolicy == LayoutType.HORIZONTAL) {			
			// If we are in the middle of going back to a previous rect,
			// the peak rect in the _readingPositions stack would contain that rect, so we
			// can compare to it to see if the new rect is an outlier that should be saved
			int storedFocusIndexForHorizontal = currentReadingPosition.articlePosition.getFirstIndex();
			ScrollPosition articleScrollPosition = focusArticle.getScrollPosition();
			int firstCurrentlyVisibleIndex = articleScrollPosition.getFirstIndex();
			int lastCurrentlyVisibleIndex = articleScrollPosition.getLastIndex();
			
			// Handle backwards reading in right bound Folios
			if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articleScrollPosition)) {
				shouldSave = false;
			} else {			
				// Example with stored index 5: visible 2..3 saves 3, visible 7..8 saves 7, and
				// visible 4..6 straddles 5, so nothing is saved here.
				if (firstCurrentlyVisibleIndex < storedFocusIndexForHorizontal &&
						lastCurrentlyVisibleIndex < storedFocusIndexForHorizontal) {
					
					// Save the last visible index if it is before the stored one
					readingPosition.articlePosition = new ScrollPosition((folioDimensions.width*lastCurrentlyVisibleIndex), 
							lastCurrentlyVisibleIndex, 
							lastCurrentlyVisibleIndex, 
							lastCurrentlyVisibleIndex);
					shouldSave = true;
				} else if (firstCurrentlyVisibleIndex > storedFocusIndexForHorizontal &&
						lastCurrentlyVisibleIndex > storedFocusIndexForHorizontal) {
					
					// Save the first visible index if it is after the stored one
					readingPosition.articlePosition = new ScrollPosition((folioDimensions.width*firstCurrentlyVisibleIndex), 
							firstCurrentlyVisibleIndex, 
							firstCurrentlyVisibleIndex, 
							firstCurrentlyVisibleIndex);
					shouldSave = true;
				} else {				
					// Save the currently visible rect because the current visible articles is similar to the one we
					// are going back to
					readingPosition.articlePosition = articleScrollPosition;
				}
			}
		}
		
		// If we have decided that we should save this ReadingPosition
		// record it onto the _readingPositions stack
		if (shouldSave) {
			saveReadingPosition(readingPosition);
		}
	}
	
	public void goBackToLastSavedLocation() {
		if (canGoToPreviousReadingPosition()) {
			// Discard the current position
			_readingPositions.pop();
			// Get the location we want to go to
			ReadingPosition readingPosition = _readingPositions.peek();
			
			// See if we need to reset the article
			if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
				Article article = _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex());
				// The article is set before the folio, both with this as sender so the position
				// handlers skip saving.
				article.setScrollPosition(readingPosition.articlePosition, this, true);
			}
			_folio.setScrollPosition(readingPosition.folioPosition, this, true);
			
			// Dispatch a signal letting anyone interested know we navigated back
			_navigatedBackSignal.dispatch(null);
		}
	}
	
	public boolean canGoToPreviousReadingPosition() {
		// Needs the current entry plus at least one earlier one.
		return _readingPositions.size() >= 2;
	}

	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}
	
	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}
	
	/**
	 * By default the folio is at BEGINNING and the article position is the sentinel, meaning none
	 * was recorded.
	 */
	private class ReadingPosition {
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}
}
