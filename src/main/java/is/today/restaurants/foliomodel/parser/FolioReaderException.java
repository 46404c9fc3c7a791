package is.today.restaurants.foliomodel.parser;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

/**
 * <p>
 * An exeption thrown if there's an error reading the Folio.
 */
public class FolioReaderException extends Exception {
    private static final long serialVersionUID = -857706129862830410L;

    /**
     * Both constructors log an error immediately, so creating one without throwing it still writes
     * to the log.
     */
    public FolioReaderException(String s) {
        super(s);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, s);
    }

    public FolioReaderException(final Throwable e) {
        super(e);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e);
    }
}
