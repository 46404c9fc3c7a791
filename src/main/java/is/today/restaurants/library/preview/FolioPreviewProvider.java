/*
 * Serves folio preview bitmaps through futures and keeps memory and disk caches filled for chosen
 * folios. A caller makes a `RequestFuture` with `getPreviewFuture` and hands it to `submit`, which
 * attaches it to the one `RequestFulfiller` kept per descriptor in a concurrent map, creating a
 * fulfiller when none is running. The fulfiller draws on the memory cache, disk cache and remote
 * provider through two schedulers. When a fulfiller signals done, its handler drops it from the
 * map and, if the bitmap matches the configured widths and its folio is listed for a cache, writes
 * it there on the executor. Configuration setters cancel and rebuild the prefetchers under the
 * instance lock, each prefetcher being handed this provider.
 */
package is.today.restaurants.library.preview;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProvider
{
	/**
	 * Both lists stay null until set; while null, the done handler skips that cache and its
	 * prefetcher is not started.
	 */
	private List<Folio> _foliosToCacheInMemory;
	private List<Folio> _foliosToCacheOnDisk;

	SignalFactory _signalFactory;
	BackgroundExecutor _executor;

	FolioPreviewProviderDependencyFactory _dependencyFactory;

	/**
	 * A width of zero means not configured; a prefetcher starts only when at least one width is
	 * positive.
	 */
	private int _portraitWidth;
	private int _landscapeWidth;
	/**
	 * Must be non-null before either prefetcher can start.
	 */
	private Orientation _highPriorityOrientation;

	/**
	 * Each reset cancels the current prefetcher before it may replace it, so the field holds at
	 * most one per cache.
	 */
	private PreviewPrefetcher _memoryCachePrefetcher;
	private PreviewPrefetcher _diskCachePrefetcher;

	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;


	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor)
	{
		this._foliosToCacheInMemory = null;
		this._foliosToCacheOnDisk = null;

		this._portraitWidth = 0;
		this._landscapeWidth = 0;
		this._highPriorityOrientation = null;

		this._dependencyFactory = dependencyFactory;
		this._signalFactory = signalFactory;
		this._executor  =executor;

		// Caches and remote provider are built once here and shared by every fulfiller created in
		// `submit`.
		this._memoryCache = dependencyFactory.createMemoryCache();
		this._diskCache = dependencyFactory.createDiskCache();
		this._remoteProvider = dependencyFactory.createRemotePreviewProvider();

		// Disk and remote loads get separate schedulers on the same executor, both built with 2
		// and preemption allowed; each new fulfiller receives both.
		this._remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		this._diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}


	/**
	 * Each future gets its own `RequestCallable` to hold its result; nothing loads until the
	 * future is passed to `submit`.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
		return new RequestFuture(new RequestCallable(),
				descriptor,
				priority,
				_signalFactory);
	}

	// Map of currently ongoing fulfillers keyed by the descriptor of the preview that they are loading

	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

	// Handler for when a fulfiller no longer needs to listen for new futures

	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler =
		new Signal.Handler<RequestFulfiller.Result>()
		{
			@Override
			public void onDispatch(RequestFulfiller.Result result) {
				RequestFulfiller fulfiller = result.fulfiller;
				PreviewDescriptor descriptor = fulfiller.getDescriptor();

				// The handler unsubscribes itself so it runs once per fulfiller.
				fulfiller.getDoneSignal().remove(this);
				// The two-argument remove deletes the entry only while it still maps to this
				// fulfiller, so a newer fulfiller for the same descriptor stays in the map.
				_descriptorToFulfillerMap.remove(descriptor, fulfiller);

				// Cache bitmap to appropriate caches if necessary

				RefCountedBitmap previewBitmap = result.previewBitmap;

				if(previewBitmap != null) {
					previewBitmap.retain(); // Make sure we don't lose the Bitmap in our background thread
					// Uses the same monitor as the synchronized setters, so the widths and folio
					// lists cannot change between the match test and the cache choice.
					synchronized (FolioPreviewProvider.this) {
						// Example: a portrait descriptor 768 wide with `_portraitWidth` 768
						// passes. If the width was changed to 1024 while loading, the bitmap is
						// not cached.
						if (descriptorMatchesCurrentConfiguration(descriptor)) {
							if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
								cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
							}
							if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
								cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
							}
						}
					}
					// Balances the `retain` above; each `cacheInBackgroundThread` call took its
					// own `retain`, so the bitmap outlives the background writes.
					previewBitmap.release();
				}
			}
		};


	/**
	 * The cleanup handler is added before the future is attached, so a cancellation at any point
	 * reaches whichever fulfiller is mapped. The outer loop repeats until a fulfiller accepts the
	 * future. The inner loop repeats until a fulfiller is obtained, either an existing one from
	 * the map or a new one this thread managed to insert.
	 */
	public void submit(RequestFuture future)
	{
		future.getDoneSignal().add(_requestFutureCleanupHandler);
		boolean done = false;
		PreviewDescriptor descriptor = future.getDescriptor();
		RequestFulfiller fulfiller = null;

		while(!done)
		{
			// Look for running fulfillers for the request in progress for this future

			while(fulfiller == null) {
				fulfiller = _descriptorToFulfillerMap.get(descriptor);

				if(fulfiller == null) {
					// Create a new Fulfiller to accept our newly created future

					fulfiller = new RequestFulfiller(
							descriptor,
							_memoryCache,
							_diskCache,
							_remoteProvider,
							_diskLoadScheduler,
							_remoteLoadScheduler,
							_signalFactory);

					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));

					// The done handler is attached before the fulfiller is published, so even a
					// fulfiller that finishes right after insertion is removed from the map.
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);

					// `putIfAbsent` makes check and insert atomic: when two threads race on one
					// descriptor, only one fulfiller enters the map. The loser detaches its
					// handler and loops back to read the winner's entry.
					RequestFulfiller preexistingFulfiller  =
							_descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

					if(preexistingFulfiller != null) {
						// Someone was unfortunately in parallel and also created a Fulfiller for this descriptor

						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
								android.os.Process.myTid(), descriptor, System.identityHashCode(preexistingFulfiller));

						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null; // start over
					}
				} else {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				}

			}

			// Found a running fulfiller for this request and future

			done = fulfiller.addRequestFuture(future);

			// False means the fulfiller had already finished. Clearing `fulfiller` sends the inner
			// loop back to the map, and a new fulfiller is created if no entry is found.
			if(!done) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));

				fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
				fulfiller = null;
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
			}

		}
	}

	// Handler for when a request future is done; cancelled futures are removed from their fulfiller

	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler =
		new Signal.Handler<RequestFuture>()
		{
			@Override
			public void onDispatch(RequestFuture future) {
				// Futures that completed normally need nothing. A cancelled one is detached from
				// the fulfiller currently mapped to its descriptor, if there is one.
				if(future.isCancelled()) {
					PreviewDescriptor descriptor = future.getDescriptor();
					RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(descriptor);

					if(fulfiller != null) {
						fulfiller.removeRequestFuture(future);
					}
				}
			}
		};


	/**
	 * Restarts both prefetchers on every call, even when the orientation is unchanged.
	 */
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation highPriorityOrientation)
	{
		this._highPriorityOrientation = highPriorityOrientation;
		resetBothPrefetchers();
	}

	public synchronized void setPortraitWidthToCache(int portraitWidth)
	{
		// Example: with 768 stored, passing 768 does nothing; passing 1024 stores it and restarts
		// both prefetchers.
		if (this._portraitWidth == 0 || this._portraitWidth != portraitWidth) {
			this._portraitWidth = portraitWidth;
			resetBothPrefetchers();
		}
	}

	public synchronized void setFoliosToCacheInMemory(List<Folio> folios)
	{
		// The synchronized wrapper is a view backed by the caller's list, not a copy. Only the
		// memory prefetcher is restarted.
		this._foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}

	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios)
	{
		this._foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}

	/**
	 * Swaps in an empty memory list so the done handler stops writing to the memory cache. Both
	 * prefetchers are cancelled and not restarted, and the disk list is left as it was.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {
		this._foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());

		if(_memoryCachePrefetcher != null) _memoryCachePrefetcher.cancel();
		if(_diskCachePrefetcher != null) _diskCachePrefetcher.cancel();

		try {
			// Trims the memory cache with the now-empty folio list as its argument.
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException ex) {
			// This should never interrupt, so doing nothing.
		}
	}

	/**
	 * Always cancels the old prefetcher. A new one starts only when the orientation is set, the
	 * list is non-empty and a width is positive; otherwise the field keeps the cancelled one.
	 * Example: PORTRAIT, three folios, portrait 768, landscape 0 starts one.
	 */
	private synchronized void resetMemoryPrefetcher() {
		if(_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}

		if (_highPriorityOrientation != null &&
			_foliosToCacheInMemory != null &&
			!_foliosToCacheInMemory.isEmpty() &&
			(_portraitWidth > 0 || _landscapeWidth > 0)) {
			// Only reset the prefetcher if there is a valid configuration

			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
					_memoryCache,
					this,
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
					_portraitWidth,
					_landscapeWidth,
					_foliosToCacheInMemory,
					_highPriorityOrientation);

			_memoryCachePrefetcher.start();
		}
	}

	/**
	 * Same rules as the memory reset, but with the disk list, disk cache and the `DISK_PRE_CACHE`
	 * reason.
	 */
	private synchronized void resetDiskPrefetcher() {
		if(_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}

		if (_highPriorityOrientation != null &&
				_foliosToCacheOnDisk != null &&
				!_foliosToCacheOnDisk.isEmpty() &&
				(_portraitWidth > 0 || _landscapeWidth > 0)) {
			// Only reset the prefetcher if there is a valid configuration

			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
					_diskCache,
					this,
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
					_portraitWidth,
					_landscapeWidth,
					_foliosToCacheOnDisk,
					_highPriorityOrientation);

			_diskCachePrefetcher.start();
		}
	}

	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}

	/**
	 * Holds the final bitmap so that `FutureTask.run` completes the future with it; volatile makes
	 * a value set on one thread visible to the thread running `call`.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {
		private volatile	RefCountedBitmap _refCountedBitmap = null;

		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}

		public void setFinalResult(RefCountedBitmap bitmap) {
			_refCountedBitmap = bitmap;
		}
	}

	public static class RequestFuture extends FutureTask<RefCountedBitmap> {

		/**
		 * Volatile and cleared once the result is delivered, so the future no longer refers to the
		 * callable.
		 */
		private volatile RequestCallable _callable;
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		RequestFuture(RequestCallable callable,
					  PreviewDescriptor descriptor,
					  PreviewLoadPriority priority,
					  SignalFactory signalFactory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}

		/**
		 * Stores the bitmap, then `run` calls `call` and completes the future with that value.
		 * After a cancel, `run` does nothing. The callable is nulled afterwards, so this may be
		 * called at most once.
		 */
		public void setFinalResult(RefCountedBitmap bitmap) {
			_callable.setFinalResult(bitmap);
			this.run();
			_callable = null;
		}

		public PreviewLoadPriority getPriority() {
			return _priority;
		}

		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}

		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}

		/**
		 * `FutureTask` calls `done` on success, failure or cancellation. Dispatching to the signal
		 * reaches the cleanup handler that `submit` registered.
		 */
		@Override
		protected void done() {
			super.done();
			_doneSignal.dispatch(this);
		}
	}

	/**
	 * Matches on orientation and width only. Example: a LANDSCAPE descriptor 1024 wide matches
	 * only when `_landscapeWidth` is 1024; height is not compared.
	 */
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
		return  descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth ||
				descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth;
	}

	/**
	 * The bitmap is retained before the task is queued. The `done` override releases it whether
	 * the cache write succeeds, throws or is cancelled, and the lock covers only the submission.
	 */
	private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache) {
		bitmap.retain();

		_executor.execute(new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		}) {
			protected void done() {
				bitmap.release();
			}
		});
	}

}
