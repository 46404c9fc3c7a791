/*
 * Names three download priorities, each carrying a lowercase label. toString returns that label,
 * and fromString matches text against it ignoring case to get back the constant.
 */
package is.today.restaurants.model.vo;

/*
 * Priority of an article for downloading.
 */
public enum DownloadPriority {

    LOW("low"),

    MEDIUM("medium"),

    HIGH("high");

    // ---------------------------------------------

    private final String _priority;

    DownloadPriority(final String priority) {

        _priority = priority;
    }

    /**
     * Returns null for null or unmatched input. For example, "HIGH" yields HIGH because it equals
     * the label "high" when case is ignored.
     */
    public static DownloadPriority fromString(final String s) {

        DownloadPriority ret = null;
        if (s != null) {

            for (final DownloadPriority p : DownloadPriority.values()) {

                if (s.equalsIgnoreCase(p.toString())) {

                    ret = p;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public String toString() {

        return _priority;
    }

};
