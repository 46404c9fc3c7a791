/*
 * Downloads a folio's sections while letting the reader pull chosen articles forward. For each
 * section not yet installed it starts a SectionDownload on the executor and listens once for that
 * download's priority-done signal, which marks the folio viewable and persists it in the
 * background. prioritizeArticle hands an article straight to an active SectionDownload when one
 * exists and otherwise queues it; preDownloadExtra flushes the queue into the first active
 * section's download. The track methods turn start, resume, completion, failure, cancellation,
 * pause and recoverable errors into analytics calls, choosing an error type from the exception and
 * its code. postConstruct puts instances that have an id into the DAO's object cache.
 */
package is.today.restaurants.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.analytics.AnalyticsFolioDownloadErrorType;
import is.today.restaurants.analytics.AnalyticsFolioDownloadPathingState;
import is.today.restaurants.analytics.PurchaseType;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.exceptions.FolioDownloadException;
import is.today.restaurants.library.operation.exceptions.ManifestRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.MetadataRetrievalFailedException;
import is.today.restaurants.library.operation.exceptions.SectionDownloadException;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Section;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
	/**
	 * We use this dao to insert the classes into the database cache.
	 */
	private static Dao<FolioDownload, String> _dao = null;

	/**
	 * The article last passed to a SectionDownload; asking for it again returns true with no work.
	 */
	private Article _lastPrioratized = null;
	/**
	 * Articles waiting for an active SectionDownload, oldest first; every access locks on the
	 * deque itself.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void object)
		{
			// Only a dispatch that finds the folio not yet viewable changes it; the database write
			// runs on the executor rather than on the dispatching thread.
			if (!_getFolio().isViewable())
			{
				_getFolio().setViewable(_key, true);

				// Copied into a final local so the anonymous Runnable can refer to it.
				final Folio folioToPersist = _getFolio();
				Runnable persistTask = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							folioToPersist.persist();
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e,
									"Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};
				_executor.execute(persistTask);
			}
		}
	};

	public static Dao<FolioDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(FolioDownload.class);

		}
		return _dao;
	}

    @Override
    public void postConstruct() {

		// A record without an id is not cached; the cast requires the DAO's object cache to be a
		// ModelObjectCache.
		if (getId() != null)
		{

			try
			{
				/**
				 * insert this class into the database cache, if it isn't
				 * already there.
				 */
				((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), (FolioDownload)this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
			}

		}
        super.postConstruct();
    }

    public boolean prioritizeArticle(Article article)
	{
		boolean success = true;

		// Compared by identity, not equals.
		if (article == _lastPrioratized)
		{
			// Already prioritized
		}
		else if (_getFolio().isViewable())
		{
			// Until preDownloadExtra sets this flag, every request goes to the queue.
			if (_preDownloadComplete)
			{
				Section section = article.getSection();

				if (_getActiveSections().contains(section))
				{
					Operation operation = section.getCurrentStateChangingOperation();

					// Any other operation, or an inactive SectionDownload, falls through to
					// queueing.
					if (operation instanceof SectionDownload && operation.isActive())
					{
						_lastPrioratized = article;
						((SectionDownload) operation).reprioritizeArticle(article);
						return success;
					}
				}
			}

			//
			// No active SectionDownload was found so cache the article for later.
			//
			synchronized (_pendingPrioritizedArticleQueue)
			{
				// Removing before adding moves a repeated request to the tail, so each article
				// appears once and the newest request is last; for example [A, B] plus A gives [B,
				// A].
				_pendingPrioritizedArticleQueue.remove(article);
				_pendingPrioritizedArticleQueue.add(article);
			}
		}
		else
		{
			success = false;
		}

		return success;
	}

	public FolioDownload()
	{
		// Empty Constructor
	}

	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;

		if (_getActiveSections().size() > 0)
		{
			// Only the first element of the active sections gets the queued articles, and which
			// one that is depends on the collection's iteration order.
			Section section = (Section)_getActiveSections().toArray()[0];
			SectionDownload sectionDownload = (SectionDownload) section.getCurrentStateChangingOperation();
			prioritizePendingArticles(sectionDownload);
		}
	}

	@Override
	protected boolean shouldDownloadSection(Section section)
	{
		// Sections already installed are skipped.
		return !section.isInstalled(); // Ignore sections that are already installed
	}

	@Override
	protected void downloadSection(Section section)
	{
		Operation operation = _operationFactory.createSectionDownload(section);

		watchOperation(section);

		try
		{
			// A second start is only logged, so the folio download carries on.
			operation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	@Override
	protected void watchOperation(Section section)
	{
		super.watchOperation(section);

		Operation operation = section.getCurrentStateChangingOperation();

		if (operation instanceof SectionDownload)
		{
			((SectionDownload) operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> downloadSection) { }

	private void prioritizePendingArticles(SectionDownload sectionDownload)
	{
		synchronized (_pendingPrioritizedArticleQueue)
		{
			// With a null download or an empty queue nothing is reprioritized, yet the queue is
			// still cleared and its articles dropped. Articles go out oldest first and the newest
			// becomes _lastPrioratized; for example [B, A] sends B then A and records A.
			if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null)
			{
				for (Article article : _pendingPrioritizedArticleQueue)
				{
					sectionDownload.reprioritizeArticle(article);
				}
				_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}

	@Override
	protected void trackStartResume()
	{
		Folio folio = _getFolio();

		// No active sections and zero bytes counts as a fresh start: the entitlement type is
		// computed, stored on the folio and reported with the start; anything else is reported as
		// a resume.
		if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0L)
		{
			PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());
			_trackerService.trackFolioDownloadStarted(
					folio.getId(),
					folio.getIssueId(),
					purchaseType,
					folio.getSubscriberId(),
					folio.getSubscriberType());
		}
		else
		{
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}

	@Override
	protected void trackComplete()
	{
		Folio folio = _getFolio();
		
		_trackerService.trackFolioDownloadCompleted(
			folio.getId(), 
			folio.getIssueId(),
			PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
			folio.getSubscriberId(),
			folio.getSubscriberType());
	}

	@Override
	protected void trackFailure(Throwable e)
	{
		// Both exception types are read as ViewerException to get the code: NETWORK_UNAVAILABLE
		// maps to NETWORK_ERROR, INTERNAL_SERVER_ERROR or PARSE_ERROR to FULFILLMENT_ERROR, and
		// any other code to VIEWER_ERROR.
		if (e instanceof MetadataRetrievalFailedException || e instanceof ManifestRetrievalFailedException)
		{
			ViewerExceptionCode error = ((ViewerException)e).getErrorCode();

			//
			// Provide more descriptive analytics for downloads failures where possible.
			//
			if (error == ViewerExceptionCode.NETWORK_UNAVAILABLE)
			{
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
			}
			else if (error == ViewerExceptionCode.INTERNAL_SERVER_ERROR || error == ViewerExceptionCode.PARSE_ERROR)
			{
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
			}
			else
			{
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			}
		}
		else
		{
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		}
	}

	@Override
	protected void trackCancel()
	{
		// A cancel is reported only if some section was active or some bytes had arrived.
		if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0L)
		{
			_trackerService.trackFolioDownloadCancelled(_getFolio());
		}
	}

	@Override
	protected void trackRecoverableError(Throwable throwable)
	{
		AnalyticsFolioDownloadErrorType errorType = null;

		if (throwable instanceof SectionDownloadException)
		{
			SectionDownloadException sectionException = (SectionDownloadException) throwable;
			switch (sectionException.getErrorCode())
			{
				case FULFILLMENT_ERROR:
					errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
					break;
				case UNKNOWN_ERROR:
					errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;
				case NETWORK_UNAVAILABLE:
					errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
					break;
				case SD_FILESYSTEM_ERROR:
				// Both storage codes report as DISK_ERROR.
				case NO_FREE_DISK_SPACE:
					errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
					break;
				default:
					errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;
			}
		}
		else if (throwable instanceof FolioDownloadException)
		{
			FolioDownloadException folioException = (FolioDownloadException) throwable;
			switch(folioException.getErrorCode())
			{
				case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
					errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;
				// Folio exceptions with any other code are not reported at all.
				default:
					// Nothing
					return;
			}
		}

		// A throwable of any other type leaves errorType null, so it is reported as VIEWER_ERROR.
		errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
	}

	@Override
	protected void trackPaused()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}

}
