package is.today.restaurants.library.operation;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * The FolioParse operation is responsible for parsing the ArticleManifest for
 * every Article in the Folio that contains an ArticleManifest.
 * This operation uses priority to minimize the delay between 'unlocking' the
 * reader for a Folio and having the ability to navigate to the next Article.
 */
public class FolioParse extends Operation<FolioParse.Progress> {

	private final Object _lock = new Object();
	PriorityBlockingQueue<Article> _articleQueue = null;
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
	private boolean _needToReprioritize = false;

	public FolioParse(final Folio folio, final int initialArticleIndex) {
		super(false);
		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;
		_folio = folio;
		_currentArticleIndex = initialArticleIndex;
		setOwner(_folio);
	}

	/**
	 * @return the id of the folio being parsed
	 */
	public String getFolioId() {
		return _folio.getId();
	}

	@Override
	public void doWork() throws Throwable {
		boolean isRightBound = _folio.isRightBinding();
		synchronized (_lock) {
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBound);
		}
		if(_articleQueue == null) {
			//this folio has no articles - we're done here
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
			return;
		}

		boolean wasArticleQueueEmpty = false;

		try {
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
					"LazyFolios: Starting parse of %d articles, current article index = %d",
					_articleQueue.size(),
					_currentArticleIndex);
			while (true) {
				if (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
					checkForInterruption(true);
					// Reprioritize the remaining queue when the focused article has changed
					synchronized (_lock) {
						if (_needToReprioritize) {
							_needToReprioritize = false;
							if (wasArticleQueueEmpty || (_articleQueue.size() <= 1)) {
								continue;
							}
							DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
									"LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
									_articleQueue.size(),
									_currentArticleIndex);
							_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBound);
						}
					}
					Article article = _articleQueue.poll();
					if (article == null) {
						// If the queue was empty but we have articles to install, wait
						synchronized (_lock) {
							while ((_articleQueue.size() == 0) && (getState().equals(OperationState.ACTIVE))) {
								_lock.wait();
							}
						}
						wasArticleQueueEmpty = true;
						continue;
					}
					if(article.isArticleManifestLoaded()) {
						continue; //this article has already been parsed - skip it
					}
					if (article.isInstalled() || article.isReadyToBeParsed()) {
						// We should parse, but if there is a PartDownload operation running, we do not want to queue another one
						if (article.isNewStateChangingOperationAllowed()) {
							parseArticle(article);
							continue;
						}
					}
					// The PartDownload operation is probably still running if not, we add a signal so the Article will be re-queued
					addSignalHandler(article);
					// but it sometimes happens that a signal gets fired where we're adding a listener, so we have to double-check
					if ((article.isInstalled() || article.isReadyToBeParsed()) && article.isNewStateChangingOperationAllowed() ) {
						removeSignalHandler(article);
						parseArticle(article);
					}
				} else {
					break;
				}
			}
		} catch (Throwable e) {
			if(e instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
			} else if (e instanceof Operation.SuspensionException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
			throw e;
		} finally {
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			//make sure any remaining Article signal handlers get removed
			synchronized (_lock) {
				for (Article article : _needToBeInstalled) {
					article.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
		}

		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
	}

	@Override
	public boolean cancel() {
		if(super.cancel()) {
			synchronized (_lock) {
				_lock.notify(); //shake the operation awake so it can finish the rest of the cancelation workflow
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean suspend() {
		if(super.suspend()) {
			synchronized (_lock) {
				_lock.notify(); //shake the operation awake so it can finish the rest of the suspension workflow
			}
			return true;
		} else {
			return false;
		}
	}

	private void parseArticle(final Article article) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());
		final ArticleParse operation = _operationFactory.createArticleParse(article, _folio.isRightBinding());
		operation.run();
		final Throwable parseException = operation.getThrowable();
		if (parseException != null) {
			//forward any exceptions up the food chain
			throw parseException;
		}
		//validate the installed article supportedOrientations match the folio
		if (_folio.getSupportedOrientations() != article.getOrientations()) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}
		updateProgress(new Progress(article));
	}

	private void addSignalHandler(Article article) {
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandler(Article article) {
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			int idx = message.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if(_currentArticleIndex != idx) {
					_currentArticleIndex = idx;
					_needToReprioritize = true;
				}
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changeList) {
			for (PropertyChange<Article> change : changeList) {
				// The part download that installed the article may end after the article was seen installed.
				if (change.getPropertyName().equals("isInstalled")
						|| (change.getPropertyName().equals("currentStateChangingOperation") && change.getNewValue() == null)) {
					Article changedArticle = change.getChangedObject();
					if (changedArticle.isInstalled() || changedArticle.isReadyToBeParsed()) {
						// Either the full download is finished or a part of it and we can now parse
						if (changedArticle.getCurrentStateChangingOperation() != null) {
							// The PartDownload operation is running, we wait for this operation to finish
							PartDownload operation = (PartDownload) changedArticle.getCurrentStateChangingOperation();
							operation.getRemovedSignal().addOnce(_partDownloadDoneHandler);
						} else {
							// The PartDownload operation is not running so the Article is requeued
							synchronized (_lock) {
								_articleQueue.add(changedArticle);
								removeSignalHandler(changedArticle);
								_lock.notify();
							}
						}
					}
				}
			}
		}
	};

	// After the PartDownload operation is done, we can add the Article to the queue
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation) {
			Article changedArticle = (Article) operation.getOwner();
			if (changedArticle.isInstalled() || changedArticle.isReadyToBeParsed()) {
				synchronized (_lock) {
					_articleQueue.add(changedArticle);
					removeSignalHandler(changedArticle);
					_lock.notify();
				}
			}
		}
	};

	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int initialArticleIndex, boolean rightBinding) {
		PriorityBlockingQueue<Article> pq;
		int size = articles.size();
		if (size < 1) {
			return null;
		}
		// If there is no meaningful position to be found, we will process in default order
		if ((initialArticleIndex < 0) || (initialArticleIndex >= size)) {
			initialArticleIndex = 0;
		}
		WindowThenRemainderOrder comp = new WindowThenRemainderOrder(initialArticleIndex, rightBinding);
		pq = new PriorityBlockingQueue<>(size, comp);
		for (int i = 0; i < size; i++) {
			pq.add(articles.get(i));
		}
		return pq;
	}

	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> articles, int initialArticleIndex, boolean rightBinding) {
		int size = articles.size();
		WindowThenRemainderOrder comp = new WindowThenRemainderOrder(initialArticleIndex, rightBinding);
		PriorityBlockingQueue<Article> pq = new PriorityBlockingQueue<Article>(size, comp);
		articles.drainTo(pq);
		return pq;
	}

	private final Folio _folio;
	private volatile int _currentArticleIndex;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Orders Articles such that front matter is handled last,
	 * and for a few other constraints.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {

		WindowThenRemainderOrder(final int initialArticleIndex, final boolean rightBinding) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = rightBinding;
		}

		@Override
		public int compare(final Article a, final Article b) {
			final int aIdx = a.getIndex();
			if(aIdx == _initialArticleIndex) {
				return -1; //if it's the initialIndex, make sure it falls to the top [it cannot be equal within queue]
			}
			final int bIdx = b.getIndex();
			if(bIdx == _initialArticleIndex) {
				return 1; //if it's the initialIndex, make sure it falls to the top [it cannot be equal within queue]
			}
			final int aDist = Math.abs(aIdx - _initialArticleIndex);
			final int bDist = Math.abs(bIdx - _initialArticleIndex);
			final boolean aIsBefore = aIdx > _initialArticleIndex;
			final boolean bIsBefore = bIdx > _initialArticleIndex;
			// The window around the initial index only applies past the first article
			if(_initialArticleIndex > 0) {
				final boolean aWithinWindow = (aDist <= WINDOW_SIZE);
				final boolean bWithinWindow = (bDist <= WINDOW_SIZE);
				// Both Articles are within the window
				if (aWithinWindow && bWithinWindow) {
					if (aIsBefore == bIsBefore) {
						// Same side of the initial index: the closer one wins
						return (aDist >= bDist) ? 1 : -1;
					}
					// The distance is irrelevant

					// The Articles are on opposite sides of the current index, sorted in the reading order direction
					if (_isRightToLeft) {
						// The order reversed: the lowest index has the highest priority
						return aIsBefore ? 1 : -1;
					} else {
						return aIsBefore ? -1 : 1;
					}
				}
				// In the following two cases we know one is in and one out the WindowSize.
				if (aWithinWindow) {
					return -1; // a wins
				}
				if (bWithinWindow) {
					return 1; // b wins
				}
			}

			// Outside the window, articles with a higher index than the initial one come first
			if (!aIsBefore && bIsBefore) {
				return 1; //b wins
			} else if (aIsBefore && !bIsBefore) {
				return -1; //a wins
			} else if (_isRightToLeft) {
				// Same side: the farther one wins
				return (aDist >= bDist) ? -1 : 1;
			} else if (aDist >= bDist) {
				return 1; // b wins
			} else {
				return -1; // a wins
			}
		}

		final int _initialArticleIndex;
		final boolean _isRightToLeft;
		private static final int WINDOW_SIZE = 3;
	}

	public static final class Progress {
		Progress(final Article article) {
			_article = article;
		}
		private Article _article;
	}
}
