/*
 * Enumerates the states a folio download passes through for analytics, each mapped to a display
 * label that toString returns. fromString reverses that mapping by matching labels, not constant
 * names.
 */
package is.today.restaurants.analytics;

public enum  AnalyticsFolioDownloadPathingState
{
	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

	String _downloadStatus;
	
	private AnalyticsFolioDownloadPathingState(String downloadStatus)
	{
		_downloadStatus = downloadStatus;		
	}
	
	@Override
	public String toString()
	{
		return _downloadStatus;
	}
	
	/**
	 * Compares the input case-insensitively against each label. For example, "User Paused" yields
	 * PAUSED_BY_USER, while "PAUSED_BY_USER" matches no label. Null or unmatched input falls
	 * through to the IllegalArgumentException.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String name)
    {
       if (name != null) {
          for (AnalyticsFolioDownloadPathingState pathingState : AnalyticsFolioDownloadPathingState.values()) {
             if (name.equalsIgnoreCase(pathingState.toString())) {
                return pathingState;
             }
          }
       }
       throw new IllegalArgumentException("Unknown Pathing State");
    }
}
