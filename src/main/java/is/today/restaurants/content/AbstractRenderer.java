/*
 * Base for renderers whose subclass render() produces a RefCountedBitmap through a
 * PrioritizedTaskScheduler. renderAsync wraps render() in a future task and schedules it at the
 * current LoadPriority. While that task is pending, later calls return the same future, and
 * completion clears it through a callback. setLoadPriority must be called before renderAsync, and
 * later priority changes pass a pending task to the scheduler again.
 */
package is.today.restaurants.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HorizontalJustification;
import is.today.restaurants.foliomodel.ScalingBehavior;
import is.today.restaurants.foliomodel.VerticalJustification;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer
{
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

	public AbstractRenderer(
			PrioritizedTaskScheduler<LoadPriority> scheduler)
	{
		_taskScheduler = scheduler;
	}

	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
	{
		if (_loadPriority == null)
		{
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}

		ListenableFutureTask<RefCountedBitmap> task;
		// When a task is already pending, the callback argument is ignored, so only the first
		// caller's callback is attached.
		if (_renderTask != null)
		{
			task = _renderTask;
		}
		else
		{
			task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception
				{
					return render();
				}
			});

			// Runs on the completing thread and is registered before the caller's callback; it
			// clears _renderTask on success, failure or cancellation, so the next renderAsync
			// starts a new render.
			Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {

				@Override
				public void onFailure(Throwable throwable)
				{
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap r)
				{
					clearRenderTask();
				}
			}, MoreExecutors.directExecutor());

			if (callback != null)
			{
				Futures.addCallback(task, callback, MoreExecutors.directExecutor());
			}

			// If the task finishes before it is stored below, clearRenderTask waits for this lock,
			// so the stored reference is still cleared afterwards.
			_taskScheduler.schedule(task, _loadPriority);

			_renderTask = task;
		}

		return task;
	}

	/**
	 * The workhorse of the Renderer.  Subclasses should implement logic to return a Bitmap.
	 */
	abstract public RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

	public synchronized void setLoadPriority(LoadPriority loadPriority)
	{
		// Same-value calls are ignored; otherwise a pending task is handed to schedule again with
		// the new priority.
		if (loadPriority != _loadPriority)
		{
			if (_renderTask != null)
			{
				_taskScheduler.schedule(_renderTask, loadPriority);
			}
			_loadPriority = loadPriority;
		}
	}

	public synchronized void cancel()
	{
		if (_renderTask != null)
		{
			// May interrupt a running render; cancellation also fires the failure callback. The
			// reference is dropped either way.
			_renderTask.cancel(true);
		}
		_renderTask = null;
	}

	private synchronized void clearRenderTask()
	{
		_renderTask = null;
	}

	/**
	 * Defaults for subclasses: no scalable viewport, and the setters below do nothing.
	 */
	public boolean isViewportScalable()
	{
		return false;
	}

	public void setScalingFactor(float scaleX, float scaleY)
	{
	}

	public void setViewport(Rect bounds)
	{
	}

	public void setContentDeclaredSize(Dimension contentDeclaredSize)
	{
	}

	public void setScalingBehavior(ScalingBehavior scalingBehavior)
	{
	}

	public void unload()
	{
	}

	public void setWindowSize(Dimension windowSize){

	}
	
	public void setHorizontalJustification(HorizontalJustification justification)
	{
		
	}
	
	public void setVerticalJustification(VerticalJustification justification)
	{
		
	}
	
	public Rect getViewport()
	{
		// Default has no viewport, so callers receive null.
		return null;
	}

}
