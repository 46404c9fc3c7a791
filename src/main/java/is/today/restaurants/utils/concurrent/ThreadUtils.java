/*
 * Helpers for thread work on Android: a factory that names pool threads, a main-thread check, and
 * ways to run, post or remove runnables. All posting except post(View, Runnable) goes through one
 * static Handler bound to the main Looper, so removal through this class only reaches runnables
 * queued on that handler.
 */
package is.today.restaurants.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils
{
    /**
     * Bound to the main Looper explicitly, so this works even when the class first loads on a
     * background thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String name)
    {
        return new ThreadFactory()
        {
            // Each factory keeps its own counter, so two pools given the same name both start at
            // 0. newThread is synchronized so that concurrent calls get distinct numbers, e.g.
            // "BackgroundExecutor-Thread-0", then "-1".
            private int count = 0;
            @Override
            public synchronized Thread newThread(Runnable r)
            {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName(name + "-Thread-" + count++);
                return thread;
            }
        };
    }

    @Inject
    public ThreadUtils()
    {

    }

    public boolean isMainThread()
    {
        // A thread with no Looper gets null from myLooper, which never equals the main Looper, so
        // the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable runnable)
    {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            runnable.run();
        }
        else
        {
            _uiHandler.post(runnable);
        }
    }

    /**
     * posixTimeInMillis is handed to postDelayed as a delay from now, not as an absolute time.
     * Zero or negative posts without delay. Removing earlier copies first leaves at most one
     * pending instance of this runnable.
     */
    public void postOnUiThread(Runnable runnable, long posixTimeInMillis, boolean cancelPreviousRequests)
    {
        if (cancelPreviousRequests)
        {
            _uiHandler.removeCallbacks(runnable);
        }
        if (posixTimeInMillis > 0)
        {
            _uiHandler.postDelayed(runnable, posixTimeInMillis);
        }
        else
        {
            _uiHandler.post(runnable);
        }
    }

    public void post(View view, Runnable runnable)
    {
        view.post(runnable);
    }

    public void removeUiThreadRunnable(Runnable runnable)
    {
        _uiHandler.removeCallbacks(runnable);
    }

}
