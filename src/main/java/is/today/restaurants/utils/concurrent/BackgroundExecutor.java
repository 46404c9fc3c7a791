package is.today.restaurants.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Executor that runs tasks on a cached pool of named background threads.
 */
@Singleton
public class BackgroundExecutor implements Executor
{
    /**
     * A cached pool starts threads on demand with no upper limit, reuses idle ones, and ends those
     * idle for sixty seconds.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Inject
    public BackgroundExecutor()
    {
    }

    @Override
    public void execute(Runnable command)
    {
        _instance.execute(command);
    }
}
