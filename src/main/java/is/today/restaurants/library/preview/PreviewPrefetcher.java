/*
 * Walks a list of folios and loads each preview that is not yet cached, first at the initial
 * orientation and then once more at the other orientation, one preview at a time. start queues a
 * trim of the cache to the same folios; each finished step then schedules the next: find the next
 * uncached descriptor, submit a load to the preview provider, store the bitmap in the cache, and
 * search again. The chain ends by dispatching the done signal when no descriptor remains, a step's
 * future is cancelled, or the descriptor search fails. cancel only sets a flag that the scheduling
 * methods check before queueing more work.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class PreviewPrefetcher
{
    private final FolioPreviewProvider _previewProvider;
    private final PreviewCache _cache;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    private final int _portraitWidth;
    private final int _landscapeWidth;

    /**
     * The same collection is walked once per orientation, through a fresh iterator each pass, and
     * is also handed to trimCache as the set of folios to keep.
     */
    private final Collection<Folio> _foliosToCache;

    BackgroundExecutor _executor;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * Iterator, orientation and the other-orientation flag together hold the walk's position;
     * after construction they are read and changed only inside synchronized methods.
     */
    private Iterator<Folio> _folioIterator;
    private Orientation _currentOrientationToFetch;
    private boolean _shouldCacheOtherOrientation;
    /**
     * Volatile so that cancel, which takes no lock, is seen by scheduling methods running on
     * executor threads.
     */
    private volatile boolean _cancelled = false;

    PreviewPrefetcher(PreviewCache cache,
                      FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      int portraitWidth,
                      int landscapeWidth,
                      List<Folio> foliosToCache,
                      Orientation initialOrientation,
                      SignalFactory signalFactory,
                      BackgroundExecutor executor)
    {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;

        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;

        _foliosToCache = foliosToCache;

        _currentOrientationToFetch = initialOrientation;

        _doneSignal = signalFactory.createSignal();
        _executor = executor;

        _shouldCacheOtherOrientation = true;

        _folioIterator = foliosToCache.iterator();
    }

    public synchronized void start()
    {
        if(_cancelled)
        {
            // A cancelled prefetcher cannot be started; a new instance is needed.
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        final Callable<Void> trimTask = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        final FutureTask<Void> future = new FutureTask<Void>(trimTask)
        {
            @Override
            protected void done()
            {
                super.done();

                // isCancelled here reports the FutureTask's own state, not the _cancelled flag;
                // when trimming was not cancelled, whether it succeeded or threw, the search for
                // the first uncached preview is queued.
                if(!isCancelled())
                {
                    scheduleGetNextPreviewTask();
                }
                else
                {
                    _doneSignal.dispatch(null);
                }
            }
        };
        
        _executor.execute(future);
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    private synchronized boolean hasNextDescriptor()
    {
        // If we are not done iterating over folios, check if there are valid widths to go with our orientation desire.
        // Or, if we are still expecting to cache the other orientation, check if we have more folios and a valid width.
        return (_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }
    
    private synchronized PreviewDescriptor getNextDescriptor()
    {
        PreviewDescriptor result = null;

        if(_folioIterator.hasNext() && getCurrentWidth() > 0)
        {
            result = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        }
        else if(_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0)
        {
            // After the switch the iterator is fresh over a non-empty list and the width is
            // positive, so the recursive call returns a descriptor and recurses no further, since
            // the flag is now false.
            switchToOtherOrientation();
            result = getNextDescriptor();
        }

        return result;
    }

    private synchronized void scheduleGetNextPreviewTask()
    {
        if (_cancelled)
        {
            return;
        }

        final Callable<PreviewDescriptor> task = new Callable<PreviewDescriptor>()
        {
            @Override
            public PreviewDescriptor call() throws Exception
            {
                PreviewDescriptor nextDescriptor = null;
                // Runs on the executor and skips descriptors already in the cache; it stops early,
                // returning null, when the thread is interrupted, and Thread.interrupted clears
                // that interrupt status.
                while(hasNextDescriptor() && !Thread.interrupted())
                {
                    PreviewDescriptor descriptor = getNextDescriptor();
                    if(!_cache.isCached(descriptor))
                    {
                        nextDescriptor = descriptor;
                        break;
                    }
                }
                return nextDescriptor;
            }
        };
        
        final FutureTask<PreviewDescriptor> future = new FutureTask<PreviewDescriptor>(task)
        {
            @Override
            protected void done()
            {
                super.done();
                
                // Holding the prefetcher's lock while choosing the next step keeps it ordered with
                // the descriptor walk and the synchronized scheduling methods.
                synchronized (PreviewPrefetcher.this)
                {
                    if (isCancelled())
                    {
                        _doneSignal.dispatch(null);
                    }
                    else
                    {
                        PreviewDescriptor resultDescriptor = null;
                        try
                        {
                            resultDescriptor = get();
                        }
                        catch (Exception e)
                        {
                            // A failed search leaves the descriptor null, which falls through to
                            // the done signal below.
                            DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                        }
                        
                        if(resultDescriptor != null)
                        {
                            scheduleLoadTask(resultDescriptor);
                        }
                        else
                        {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            }
        };
        
        _executor.execute(future);
    }
    
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future)
        {
            // Removing itself first keeps this handler, which is shared by every load, from
            // staying attached to finished futures.
            future.getDoneSignal().remove(this);

            if(!future.isCancelled())
            {
                RefCountedBitmap bitmapRefCounter = null;
                try
                {
                    bitmapRefCounter = future.get();
                }
                catch (InterruptedException e)
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", future.getDescriptor());
                }
                catch (ExecutionException e)
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", future.getDescriptor());
                }

                // Interrupted or failed loads are only logged; they leave the bitmap null.
                if(bitmapRefCounter != null)
                {
                    scheduleCacheTask(bitmapRefCounter, future.getDescriptor());
                }
                else
                {
                    // No bitmap was loaded, so move on to the next preview.
                    scheduleGetNextPreviewTask();
                }
            }
            else
            {
                _doneSignal.dispatch(null);
            }
        }
    };
    
    private synchronized void scheduleLoadTask(final PreviewDescriptor descriptor)
    {
        if (_cancelled)
        {
            return;
        }

        FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        // The handler is added before the future is submitted, so it is in place whenever the load
        // finishes.
        future.getDoneSignal().add(_loadDoneHandler);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
        _previewProvider.submit(future);
    }
    
    private synchronized void scheduleCacheTask(RefCountedBitmap bitmap, final PreviewDescriptor descriptor)
    {
        if (_cancelled)
        {
            return;
        }

        // The extra retain keeps the bitmap alive while the cache task waits on the executor; done
        // releases it whether caching succeeded, failed or was cancelled, and the cache takes its
        // own retain when it stores a new entry.
        bitmap.retain();

        final Callable<Void> task = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                _cache.cachePreview(bitmap, descriptor);
                return null;
            }
        };

        final FutureTask<Void> future = new FutureTask<Void>(task)
        {
            @Override
            protected void done()
            {
                super.done();
                
                bitmap.release();

                if (isCancelled())
                {
                    _doneSignal.dispatch(null);
                }
                else
                {
                    // Caching and the release finish before the next search starts, so that search
                    // sees the new entry as cached.
                    scheduleGetNextPreviewTask();
                }
            }
        };
        
        _executor.execute(future);
    }

    private int getCurrentWidth()
    {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth()
    {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    private void switchToOtherOrientation()
    {
        if(!_shouldCacheOtherOrientation)
        {
            throw new IllegalStateException("Should not cache other orientation!");
        }

        // Flips the orientation, restarts iteration from the first folio and clears the flag, so
        // the second pass happens only once.
        _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }
}
