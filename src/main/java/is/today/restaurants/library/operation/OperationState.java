package is.today.restaurants.library.operation;

/**
 * <p>
 * An enum that represents the potential state of the
 * {@link Operation}
 * </p>
 */
public enum OperationState {

    /* New operation. Has not started yet. */
    INITIALIZED,

    /* Operation that is paused. Can be reactivated. */
    PAUSED,

    /* Operation that is currently executing work. Cannot be cancelled without ill effect. */
    ACTIVE,

    /* Operation that is done executing all work and dispatched its result. */
    COMPLETED,

    /* Operation whose work threw Throwable during active. */
    FAILED,

    /* Operation that was cancelled before or during work. */
    CANCELLED,

    /* Operation's work was paused during active period. */
    SUSPENDED

}
