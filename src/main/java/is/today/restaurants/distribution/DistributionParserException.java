/*
 * Checked exception for distribution parsing failures that writes its message or cause to the
 * DISTRIBUTION log as soon as it is constructed, even if it is never thrown.
 */
package is.today.restaurants.distribution;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {
    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String str)
    {
        super(str);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, str);
    }

    public DistributionParserException(Throwable cause) {
        super(cause);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, cause);
    }
}
