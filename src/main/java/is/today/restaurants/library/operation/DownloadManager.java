package is.today.restaurants.library.operation;

import is.today.restaurants.model.Folio;

/** This represents a download manager that receives messages with details on downloads. */
public interface DownloadManager
{
	/** Monitor a download. */
	void monitor(BaseFolioDownload<?> download);

	/** Indicate that a folio was archived. */
	void informOfArchive(Folio folio);

	/** Clear out the queue except for the top item. */
	void clearDownloadQueueExceptTop();
}
