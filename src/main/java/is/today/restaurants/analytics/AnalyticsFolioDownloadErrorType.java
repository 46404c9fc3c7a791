/*
 * Enumerates the categories of folio download error, each carrying the readable label that
 * toString returns for analytics reporting.
 */
package is.today.restaurants.analytics;

public enum AnalyticsFolioDownloadErrorType
{
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

	String _errorType;
	
	private AnalyticsFolioDownloadErrorType(String errorType)
	{
		_errorType = errorType;
	}
	
	@Override
	public String toString()
	{
		return _errorType;
	}
}
