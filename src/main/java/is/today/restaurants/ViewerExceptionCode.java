package is.today.restaurants;

/**
 * List of distinct error codes supported by the viewer.  All codes are at least
 * 1000.  Each number is categorized as follows:
 * <p/>
 * 1000 - 1999 Client side errors (during client communication)
 * 2000 - 2999 Internal errors (exceptions raised internally)
 * <p/>
 */
public enum ViewerExceptionCode {
	// <editor-fold defaultstate="collapsed" desc="1000 - 1999 Client side errors (during client communication)">

	NETWORK_UNAVAILABLE(1000),

	/**
	 * Codes are grouped by hundreds within each documented range. Nothing here checks that codes
	 * are unique or stay inside their range.
	 */
	UNKNOWN_ERROR(1200),

	INVALID_TICKET(1210),

    INVALID_ARGUMENTS(1400),

    NOT_FOUND(1410),

    SERVICE_UNAVAILABLE(1420),

	UNAUTHORIZED(1430),

	INVALID_PURCHASE(1440),

	INVALID_BROKER(1450),

	STORE_DOWN(1460),

	PUBLICATION_CONFIGURATION(1470),

	VERIFICATION_FAILED(1480),

	INVALID_CREDENTIALS(1490),

	BAD_RESPONSE(1600),

	UNEXPECTED_CONTENT_TYPE(1610),

	INTERNAL_SERVER_ERROR(1800),

	PARSE_ERROR(1810),

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="2000 - 2999 Internal errors (exceptions raised internally)">

	DOUBLE_COMPLETION(2000),

	INVALID_OPERATION_STATE(2010),

	APP_VERSION_NOT_SUPPORTED(2200),

	DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

	DOWNLOAD_VERIFICATION_FAILED(2220),

	ENTITLEMENT_VERIFICATION_FAILED(2230),

	NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

	SD_FILESYSTEM_ERROR(2250),

    EXTERNAL_STORAGE_ERROR(2260),

    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    NO_FREE_DISK_SPACE(2400),

	FULFILLMENT_ERROR(2410),

	ENTITLEMENT_ERROR(2420),

	INTERNAL_FILESYSTEM_EXCEPTION(2600),

	EXTRACTION_EXCEPTION(2610),

	INVALID_MD5(2620),

	PURCHASING_EXCEPTION(2800),

    /**
     * This lone semicolon ends the constant list. Add new codes above it, in the range for their
     * category.
     */
    ;

	// </editor-fold>

	ViewerExceptionCode(int code) {
		_code = code;
	}

	private final int _code;

	/**
	 * This returns the numeric code. The constant's name, not this number, is what appears in
	 * ViewerException messages.
	 */
	public int getCode() {
		return _code;
	}
}
