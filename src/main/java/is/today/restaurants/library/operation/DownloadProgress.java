/*
 * Holds four byte counts for a folio download: total, downloaded, validated and extracted. The
 * total is set at construction, and the downloaded count can also be set by subclasses or the
 * package. The validated and extracted counts change only through override, which writes chosen
 * values into another instance and keeps this one's values for the rest. equals and hashCode
 * compare all four counts, so two progress objects are equal exactly when every count matches and
 * both are the same class.
 */
package is.today.restaurants.library.operation;

/**
 * Class representing the groups of progresses associated with a folio download library operation.
 */
public class DownloadProgress
{
	//----------------------------------------------------------------------------------------------
	// Instance Data Members
	//----------------------------------------------------------------------------------------------
	
	private long _totalBytes = 0;
	/**
	 * All three counts start at 0 until they are set through setBytesDownloaded or override.
	 */
	private long _bytesDownloaded = 0;
	private long _bytesValidated = 0;
	private long _bytesExtracted = 0;
	
	//----------------------------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------------------------

	public DownloadProgress(long totalBytes)
	{
		_totalBytes = totalBytes;
	}
	
	//----------------------------------------------------------------------------------------------
	// Properties
	//----------------------------------------------------------------------------------------------

	protected void setBytesDownloaded(long bytesDownloaded)
	{
		_bytesDownloaded = bytesDownloaded;
	}
	
	public long getTotalBytes()
	{
		return _totalBytes;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}
	
	public long getBytesValidated()
	{
		return _bytesValidated;
	}
	
	public long getBytesExtracted()
	{
		return _bytesExtracted;
	}

	//----------------------------------------------------------------------------------------------
	// Object equivalence
	//----------------------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds each long into an int by XOR-ing its high half into its low half. For example,
		// 2^32 + 5 gives 1 XOR (2^32 + 5) = 2^32 + 4, which becomes 4 after the int cast.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means that an instance of a subclass never equals a plain
		// DownloadProgress, even when every count matches.
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// Protected methods
	//----------------------------------------------------------------------------------------------

	protected void override(DownloadProgress into, Long bytesTotal, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		// Each null argument keeps this object's value, and each non-null argument replaces it.
		// For example, override(p, null, 500L, null, null) gives p this object's total, validated
		// and extracted counts and a downloaded count of 500. into may be this object itself.
		into._totalBytes = (null == bytesTotal) ? _totalBytes : bytesTotal;
		into._bytesDownloaded = (null == bytesDownloaded) ? _bytesDownloaded : bytesDownloaded;
		into._bytesValidated = (null == bytesValidated) ? _bytesValidated : bytesValidated;
		into._bytesExtracted = (null == bytesExtracted) ? _bytesExtracted : bytesExtracted;
	}
}
