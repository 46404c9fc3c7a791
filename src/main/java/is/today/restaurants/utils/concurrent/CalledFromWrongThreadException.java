package is.today.restaurants.utils.concurrent;

/**
 * Thrown when code is called on a thread it is not allowed to run on.
 */
public class CalledFromWrongThreadException extends RuntimeException
{
    /**
     * A fixed value keeps the serialized form compatible when the class changes.
     */
    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String detailMessage)
    {
        super(detailMessage);
    }
}
