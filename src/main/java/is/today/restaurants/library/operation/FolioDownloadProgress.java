/*
 * A progress snapshot for a folio download that adds a stage and a requested-byte count to
 * DownloadProgress. Updates go through cloneForUpdate, which builds a new object in which each
 * null argument keeps this instance's value. equals and hashCode cover both new fields on top of
 * the parent's.
 */
package is.today.restaurants.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

	public enum State
	{
		QUOTA_PENDING, // TODO Combine with QUOTA?
		QUOTA,
		ENTITLEMENT,
		METADATA,
		DOWNLOADING,
		NONCE,
		COMPLETED
	}

	/**
	 * Every new instance starts at QUOTA_PENDING.
	 */
	private State	_state = State.QUOTA_PENDING;
	private long	_totalRequestedBytes = 0;

	public FolioDownloadProgress(long totalBytes)
	{
		super(totalBytes);
	}

	public State getState()
	{
		return _state;
	}

	public long getTotalRequestedBytes()
	{
		return _totalRequestedBytes;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the long's high 32 bits into the low ones before narrowing to int.
		result = prime * result + (int)(_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// The parent's fields are compared first; the exact class check then rejects subclasses.
		if (!super.equals(obj)) return false;
		if ((getClass() != obj.getClass())) return false;

		FolioDownloadProgress folioDownloadProgress = (FolioDownloadProgress)obj;
		if(_state != folioDownloadProgress._state) return false;
		if(_totalRequestedBytes != folioDownloadProgress._totalRequestedBytes) return false;

		return true;
	}

	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long totalDownloadedBytes, Long bytesExtracted, Long bytesValidated, State state)
	{
		// For example cloneForUpdate(null, 500L, null, null, null, State.DOWNLOADING) keeps the
		// total, sets requested bytes to 500 and the stage to DOWNLOADING, and the parent's
		// override fills in the other counts.
		FolioDownloadProgress clone = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());
		super.override(clone, totalBytes, totalDownloadedBytes, bytesExtracted, bytesValidated);
		override(clone, totalRequestedBytes, state);
		return clone;
	}

	protected void override(FolioDownloadProgress clone, Long totalRequestedBytes, State state)
	{
		// A null argument means keep this instance's value.
		clone._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
		clone._state = state != null ? state : _state;
	}

}
