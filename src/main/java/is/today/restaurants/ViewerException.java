package is.today.restaurants;

/**
 * Base class for viewer exceptions.  This class is a ${link {@link java.lang.Exception}} and can also attach an ${link
 * ViewerExceptionCode}, as well as a textual name for the exception. This can also report a temporary flag if the
 * condition associated with the exception is temporary in nature.
 */
public abstract class ViewerException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ViewerExceptionCode _errorCode;

    /**
     * Public and mutable. Only the two constructors taking a flag set it; every other path leaves
     * it false.
     */
    public boolean temporary = false;

	public ViewerException(ViewerExceptionCode errorCode, String exceptionName) {
		// The message reads "name (Code X)", where X is the enum's default toString, i.e. the
		// constant name. For example: "Timeout (Code NETWORK_UNAVAILABLE)", not the number 1000.
		super(exceptionName + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String exceptionName, Throwable innerException) {
		super(exceptionName + " (Code " + errorCode + ")", innerException);
		_errorCode = errorCode;
	}

    public ViewerException(ViewerExceptionCode errorCode, String exceptionName, Throwable innerException, boolean temporary) {
        super(exceptionName + " (Code " + errorCode + ")", innerException);
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String exceptionName, boolean temporary) {
        super(exceptionName + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        this.temporary = temporary;
    }

	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}

	/**
	 * This base class returns null. Callers must handle null unless a subclass overrides this.
	 */
	public String getUserFacingErrorMessage()
	{
		return null;
	}
}
