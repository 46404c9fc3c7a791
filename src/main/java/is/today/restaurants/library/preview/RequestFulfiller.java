package is.today.restaurants.library.preview;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one preview for all the request futures of one descriptor: from the memory cache at once,
 * else from the disk cache on the disk scheduler, else from the remote provider on the remote
 * scheduler, each task at the most urgent priority of the futures attached. The done signal is
 * dispatched once, then every future gets the result (null when the preview could not be had),
 * while the fulfiller holds one reference to the bitmap; a future added during the dispatch gets
 * the same result. After that, addRequestFuture refuses futures.
 *
 * When the last future is removed the running task is cancelled and the fulfiller waits, idle; a
 * new future starts it again from the memory cache. A task may be cancelled part way, or pushed
 * back by a more urgent one and later run again from the start, so a task acts on its result only
 * while its step is still the current one.
 */
class RequestFulfiller
{
	// region Types

	/**
	 * What the done signal carries. previewBitmap is null when no preview could be loaded.
	 */
	static class Result
	{
		final RequestFulfiller fulfiller;
		final RefCountedBitmap previewBitmap;

		Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
		{
			this.fulfiller = fulfiller;
			this.previewBitmap = previewBitmap;
		}
	}

	private enum State
	{
		/** No future attached, nothing running. */
		IDLE,
		/** Going through the steps for the attached futures. */
		LOADING,
		/** The result is being handed out. */
		DELIVERING,
		/** Done; no more futures are taken. */
		FINISHED
	}

	private enum Step
	{
		MEMORY,
		DISK,
		REMOTE
	}

	// endregion

	// region Fields

	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	private final List<FolioPreviewProvider.RequestFuture> _futures = new ArrayList<FolioPreviewProvider.RequestFuture>();
	private State _state = State.IDLE;
	private Step _step = Step.MEMORY;

	/**
	 * The result while it is handed out.
	 */
	private RefCountedBitmap _result = null;

	// endregion

	// region Constructors

	RequestFulfiller(PreviewDescriptor descriptor,
					 PreviewCache memoryCache,
					 PreviewCache diskCache,
					 PreviewProvider remoteProvider,
					 PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler,
					 PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
					 SignalFactory signalFactory)
	{
		_descriptor = descriptor;
		_memoryCache = memoryCache;
		_diskCache = diskCache;
		_remoteProvider = remoteProvider;
		_diskScheduler = diskScheduler;
		_remoteScheduler = remoteScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	// endregion

	// region Public API

	PreviewDescriptor getDescriptor()
	{
		return _descriptor;
	}

	Signal<Result> getDoneSignal()
	{
		return _doneSignal;
	}

	/**
	 * Attaches future, starting the load if it is the first. False once the fulfiller has finished,
	 * so the caller must find or make another.
	 */
	boolean addRequestFuture(FolioPreviewProvider.RequestFuture future)
	{
		boolean start = false;
		RefCountedBitmap lateResult = null;
		boolean late = false;

		synchronized (this)
		{
			if (_state == State.FINISHED)
			{
				return false;
			}
			if (future.isDone())
			{
				// Cancelled before it got here: nothing to load for it.
				return true;
			}

			if (_state == State.DELIVERING)
			{
				late = true;
				lateResult = _result;
				if (lateResult != null)
				{
					lateResult.retain();
				}
			}
			else
			{
				_futures.add(future);
				if (_state == State.IDLE)
				{
					_state = State.LOADING;
					_step = Step.MEMORY;
					start = true;
				}
			}
		}

		if (late)
		{
			future.setFinalResult(lateResult);
			if (lateResult != null)
			{
				lateResult.release();
			}
		}
		else if (start)
		{
			loadFromMemory();
		}
		else
		{
			// The new future may be more urgent than the others.
			scheduleCurrentStep();
		}
		return true;
	}

	/**
	 * Detaches future. When none is left, the running step is cancelled and the fulfiller idles
	 * until a future is added again.
	 */
	void removeRequestFuture(FolioPreviewProvider.RequestFuture future)
	{
		Step cancelledStep = null;

		synchronized (this)
		{
			if (!_futures.remove(future))
			{
				return;
			}
			if (_futures.isEmpty() && _state == State.LOADING)
			{
				_state = State.IDLE;
				cancelledStep = _step;
			}
		}

		if (cancelledStep == Step.DISK)
		{
			_diskScheduler.cancel(_diskTask);
			// A future added meanwhile may have started the load again and queued this task.
			scheduleCurrentStep();
		}
		else if (cancelledStep == Step.REMOTE)
		{
			_remoteScheduler.cancel(_remoteTask);
			// A future added meanwhile may have started the load again and queued this task.
			scheduleCurrentStep();
		}
		else if (cancelledStep == null)
		{
			// The futures left may be less urgent.
			scheduleCurrentStep();
		}
	}

	// endregion

	// region Steps

	private void loadFromMemory()
	{
		RefCountedBitmap bitmap = null;
		try
		{
			// Holding the cache's lock keeps it from releasing the bitmap before it is retained.
			synchronized (_memoryCache)
			{
				bitmap = _memoryCache.getPreview(_descriptor);
				if (bitmap != null)
				{
					bitmap.retain();
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		if (bitmap != null)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Found in memory.", android.os.Process.myTid(), _descriptor);
			finish(bitmap, Step.MEMORY);
		}
		else if (advance(Step.MEMORY, Step.DISK))
		{
			scheduleCurrentStep();
		}
	}

	/**
	 * Reads the disk cache; on a miss moves on to the remote step.
	 */
	private final Runnable _diskTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isCurrent(Step.DISK))
			{
				return;
			}

			RefCountedBitmap bitmap;
			try
			{
				bitmap = _diskCache.getPreview(_descriptor);
			}
			catch (InterruptedException e)
			{
				// Cancelled or pushed back; a later run starts over.
				return;
			}
			catch (RuntimeException e)
			{
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Request Fulfiller] [%s] Reading the disk cache failed.", _descriptor);
				bitmap = null;
			}

			if (bitmap != null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Found on disk.", android.os.Process.myTid(), _descriptor);
				finish(bitmap, Step.DISK);
			}
			else if (!Thread.currentThread().isInterrupted() && advance(Step.DISK, Step.REMOTE))
			{
				scheduleCurrentStep();
			}
		}
	};

	/**
	 * Loads from the remote provider; its result, even null, ends the load.
	 */
	private final Runnable _remoteTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isCurrent(Step.REMOTE))
			{
				return;
			}

			RefCountedBitmap bitmap;
			try
			{
				bitmap = _remoteProvider.getPreview(_descriptor);
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (RuntimeException e)
			{
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Request Fulfiller] [%s] Loading the preview failed.", _descriptor);
				bitmap = null;
			}

			if (bitmap == null && Thread.currentThread().isInterrupted())
			{
				// The failure may be the interruption's; a later run tries again.
				return;
			}
			finish(bitmap, Step.REMOTE);
		}
	};

	// endregion

	// region Helpers

	private synchronized boolean isCurrent(Step step)
	{
		return _state == State.LOADING && _step == step;
	}

	private synchronized boolean advance(Step from, Step to)
	{
		if (_state == State.LOADING && _step == from)
		{
			_step = to;
			return true;
		}
		return false;
	}

	/**
	 * Schedules the current step's task at the most urgent priority of the attached futures. A task
	 * already queued moves to that priority; one already running is left alone.
	 */
	private void scheduleCurrentStep()
	{
		Step step;
		PreviewLoadPriority priority = null;

		synchronized (this)
		{
			if (_state != State.LOADING)
			{
				return;
			}
			step = _step;
			for (FolioPreviewProvider.RequestFuture future : _futures)
			{
				PreviewLoadPriority candidate = future.getPriority();
				if (candidate != null && (priority == null || candidate.compareTo(priority) < 0))
				{
					priority = candidate;
				}
			}
		}

		if (step == Step.DISK)
		{
			_diskScheduler.schedule(_diskTask, priority);
		}
		else if (step == Step.REMOTE)
		{
			_remoteScheduler.schedule(_remoteTask, priority);
		}
	}

	/**
	 * Hands bitmap, which the caller owns one reference of, to the done signal and to every
	 * future, then releases that reference. A bitmap that comes too late, after another run
	 * finished, is only released. A bitmap is also taken while idle, so the provider can still
	 * cache it; a null result only counts from the current remote step.
	 */
	private void finish(RefCountedBitmap bitmap, Step step)
	{
		List<FolioPreviewProvider.RequestFuture> futures;

		synchronized (this)
		{
			boolean taken = bitmap != null
					? _state == State.LOADING || _state == State.IDLE
					: _state == State.LOADING && _step == step;
			if (!taken)
			{
				if (bitmap != null)
				{
					bitmap.release();
				}
				return;
			}
			_state = State.DELIVERING;
			_result = bitmap;
			futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
			_futures.clear();
		}

		// The done signal goes first: its handler in the provider forgets this fulfiller, so once a
		// future is done a new request for the descriptor gets a new fulfiller, which sees the
		// folio's current preview version.
		_doneSignal.dispatch(new Result(this, bitmap));
		synchronized (this)
		{
			_state = State.FINISHED;
			_result = null;
		}

		for (FolioPreviewProvider.RequestFuture future : futures)
		{
			future.setFinalResult(bitmap);
		}
		if (bitmap != null)
		{
			bitmap.release();
		}
	}

	// endregion
}
