/*
 * Enumerates whether a folio download is running or paused, each with the label that toString
 * returns for analytics.
 */
package is.today.restaurants.analytics;

public enum FolioDownloadAnalyticsState
{
	DOWNLOAD_RUNNING("DownloadRunning"),
	DOWNLOAD_PAUSED("DownloadPaused");
	
	String _downloadState;
	private FolioDownloadAnalyticsState(String downloadState)
	{
		_downloadState = downloadState;		
	}
	
	@Override
	public String toString()
	{
		return _downloadState;
	}
}
