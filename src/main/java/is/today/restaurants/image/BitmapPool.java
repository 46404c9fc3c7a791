package is.today.restaurants.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import com.adobe.reader.ARUtils;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * BitmapPool is where we obtain, use and release our bitmaps.  It is not a cache.  Users of this
 * class should be sure to call release() on our bitmaps when they are done with them.
 * This implementation will only keep up to half of the device's max VM memory of bitmaps for re-use.
 * Calling releaseResources will drain the pool and call the garbage collector.
 *
 */
@Singleton
public class BitmapPool
{
    /**
     * Fraction of the max memory figure that current usage plus a new bitmap may reach before
     * getBitmap stops allocating and drains the pool.
     */
    private static final float MAX_MEMORY_USAGE_FACTOR_BEFORE_GC = 0.80f;
    /**
     * Turns getMaxMemory(), in megabytes, into bytes for both limits computed in the constructor.
     */
    private static final int   BYTES_PER_MEGABYTE = 1024 * 1024;

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
    BitmapUtils _bitmapUtils;

    /**
     * BitmapPool buffers only a fixed amount of bitmap memory that is based upon the
     * max VM memory that is allotted for a process.  It should not buffer everything that is being
     * processed by an application since that would override a VM max memory problem.
     *
     * It will buffer up only enough to help with performance.  It does not buffer bitmaps that
     * are actively allocated or in use by the application.
     *
     * When draining the pool, the retained bitmaps are recycled, then the pool's buckets are cleared.
     * Then garbage collection is called.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
    /**
     * Bitmaps handed out and not yet returned. Because the set is backed by a WeakHashMap, an
     * entry disappears once its bitmap is otherwise unreachable, even without a return call. It is
     * only touched under the pool lock.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap,Boolean>());

    /**
     * _maxMemoryUsage and _curMemoryRetained are how the pool trims itself back to the right size.
     * Internally, it tracks the memory usage of it's retained bitmaps, so that it can decide when to trim excess
     * bitmaps.
     */
    private int _maxMemoryUsage = 0;
    /**
     * Grows on return and shrinks on hand-out or trim. drain resets it to 0 and trim re-sums it
     * from the lists.
     */
    private int _curMemoryRetained=0;

    /**
     * The memory cap is based upon a factor times the devices VM.  Once this would be exceeded by a
     * new bitmap, the pool is drained of unused bitmaps and, if anything was drained, a System.gc
     * hint is sent to garbage collect everything else that is no longer used.
     */
    private final int _maxMemoryBeforeBitmapPoolDrain;

	@Inject
	public BitmapPool()
	{
		final MainApplication app = MainApplication.getApplication();
        // Fields are injected here rather than after construction, because the next two lines
        // already read _deviceUtils.
        app.getApplicationGraph().inject( this );

        // For example, a getMaxMemory() of 64 gives 64 * 1,048,576 * 0.8 = 53,687,091 here, and
        // 33,554,432 for the retained cap below.
        _maxMemoryBeforeBitmapPoolDrain = (int)(_deviceUtils.getMaxMemory() * BYTES_PER_MEGABYTE * MAX_MEMORY_USAGE_FACTOR_BEFORE_GC);
        _maxMemoryUsage = (int)(_deviceUtils.getMaxMemory() * BYTES_PER_MEGABYTE / 2);
	}

    /**
     * <p>
     * Obtain a new or recycled bitmap for the given dimensions with the specified bitmap configuration
     * (e.g. Bitmap.Config.ARGB_8888) and mayReturnNull if no bitmap can be returned.
     *
     * </p>
     */
	public synchronized RefCountedBitmap getBitmap( final Dimension dimensionIn, final Config bitmapConfigIn, final boolean mayReturnNull )
	{
        // Stays null only when mayReturnNull is true and memory is still short after draining, or
        // when createBitmap gives null.
        RefCountedBitmap result = null;

        final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey( dimensionIn, bitmapConfigIn );
		final BitmapPoolList bitmapPoolList = this._retainedBitmapMap.get( bitmapPoolKey );
		Bitmap recycledBitmap = (bitmapPoolList != null ? bitmapPoolList.getBitmap() : null );

        // Reuse needs an exact match of width, height and config; a larger pooled bitmap is never
        // handed out instead.
        if ( recycledBitmap != null )
		{
            /**
             * Return a previously retained bitmap.  Its pixels were erased when it was returned to the pool.
             * The caller should re-ready it and re-set its options.
             */
            this._curMemoryRetained -= recycledBitmap.getByteCount();

			DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimensionIn.width, dimensionIn.height, mayReturnNull, bitmapConfigIn );
            // The bitmap leaves the retained count above and joins the handed-out set here, with
            // options from createOptionsToRecycle(bitmap, 1).
            result = createRefCountedBitmap( recycledBitmap, null, false );
		}
		else if ( canCreateBitmap(dimensionIn, bitmapConfigIn) == true )
		{
            DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimensionIn.width, dimensionIn.height, mayReturnNull, bitmapConfigIn );
            result = createBitmap( dimensionIn, bitmapConfigIn );
		}
        else
        {
            /**
             * Ok, there is no bitmap to be re-used and there is no memory left to create a new
             * bitmap.  Drain the pool (which calls the garbage collector) and try again.  If the
             * caller can't accept null, the bitmap is created anyway.
             */
            drain();
            // After drain every bucket is gone, so only a fresh allocation is tried; there is no
            // second pool lookup.
            if (mayReturnNull)
            {
                if (canCreateBitmap(dimensionIn, bitmapConfigIn) == true)
                {
                    DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimensionIn.width, dimensionIn.height, mayReturnNull, bitmapConfigIn );
                    result = createBitmap( dimensionIn, bitmapConfigIn );
                }
            }
            else
            {
                // Created even when over the threshold. The result can still be null for an
                // invalid dimension.
                result = createBitmap( dimensionIn, bitmapConfigIn );
            }
        }

		return (result);
	}

    /**
     * This method is used when we need to know if a bitmap will be returned as a recycled bitmap.
     * If it returns false, newly allocated memory will be needed.
     */
    public synchronized boolean canGetBitmap( final Dimension dimensionIn, final Config bitmapConfigIn )
    {
        final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey( dimensionIn, bitmapConfigIn );
        final BitmapPoolList bitmapPoolList = this._retainedBitmapMap.get(bitmapPoolKey);

        // True only when a bucket with the exact key holds a bitmap, meaning getBitmap would take
        // the reuse path.
        return ( bitmapPoolList != null && bitmapPoolList.isEmpty() != true );
    }

    /**
     * Used if a caller needs to determine whether a bitmap with given characteristics can be created
     * and used, or if they should do other work, and then re-try again later.
     */
    public synchronized boolean canCreateBitmap( final Dimension dimensionIn,  final Config bitmapConfigIn )
    {
        final int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        final long estimatedBitmapByteCount = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimensionIn.width, dimensionIn.height, bitmapConfigIn);
        // The int plus long sum is compared as a long. Only device usage and the estimate decide;
        // the pool counters below are just logged.
        final boolean result = ( (currentMemoryUsage + estimatedBitmapByteCount) <= _maxMemoryBeforeBitmapPoolDrain );

        DpsLog.v( DpsLogCategory.BITMAP_POOLING,
                  "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d",
                  result,
                  currentMemoryUsage,
                  _maxMemoryBeforeBitmapPoolDrain,
                  getInUseBitmapByteCount(),
                  getRetainedBitmapByteCount() );

        return result;
    }

    /**
     * Used if a caller needs to determine whether a bitmap with given characteristics can be created
     * and used, or if they should do other work, and then re-try again later.
     */
    public synchronized boolean canCreateBitmap( final int widthIn, final int heightIn, final Config bitmapConfigIn )
    {
        return (canCreateBitmap(new Dimension( widthIn, heightIn), bitmapConfigIn ) );
    }

    /**
     * In rare cases, bitmaps may get created by caller, but not actually returned from this pool.
     * So they really didn't call into the pool to get a bitmap, and the pool doesn't know it has been allocated!
     * They should still hand it over to the pool so it can track the act of giving users (or potential users) the bitmap!
     * Only sub-sampled bitmaps are wrapped here; for any other bitmap null is returned.
     */
    public synchronized RefCountedBitmap refCountBitmap( final Bitmap bitmapIn,  final BitmapFactory.Options optionsIn )
    {
        RefCountedBitmap result = null;

        if (bitmapIn != null)
        {
            // optionsIn must be non-null whenever bitmapIn is. Only sub-sampled bitmaps are
            // wrapped; an inSampleSize of 1 yields null and leaves the bitmap untracked.
            if (optionsIn.inSampleSize != 1)
            {
                result = createRefCountedBitmap( bitmapIn, optionsIn, false );
            } //if
        } //if

        return (result);
    }

    /**
     * In rare cases, bitmaps may get created by caller, but not actually returned from this pool (e.g. pdf decoding).
     * So they really didn't call into the pool to get a bitmap, and the pool doesn't know it has been allocated!
     * They should still hand it over to the pool so it can track the act of giving users (or potential users) the bitmap!
     * Thus, on return, the pool will add it to its pool of retained bitmaps.
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap( final Bitmap bitmapIn,  final BitmapFactory.Options optionsIn )
    {
        RefCountedPdfBitmap result = null;

        if (bitmapIn != null)
        {
            // optionsIn must be non-null whenever bitmapIn is. Sub-sampled bitmaps yield null
            // here.
            if (optionsIn.inSampleSize != 1)
            {
                //Cannot return sub sampled bitmaps!  Their pixels cannot be seen by the CPU for thumbnail creation.
            }
            else
            {
                // The cast holds because isPdfIn true always builds a RefCountedPdfBitmap.
                result = (RefCountedPdfBitmap) createRefCountedBitmap( bitmapIn, optionsIn, true );
            } //if..else
        } //if

        return (result);
    }

    /**
     * This method lets the pool know that a bitmap is no longer needed and can be used again for another purpose.
     * If the return is false, the bitmapIn could not be retained, because optionsIn is null or its
     * inSampleSize != 1, and it has been recycled.
     */
    public synchronized boolean returnBitmap( final Bitmap bitmapIn, final BitmapFactory.Options optionsIn )
    {
        boolean result=false;

		// Retained bitmaps are erased and handed out again as writable, so immutable ones are
		// refused before any state changes.
		if (bitmapIn == null || bitmapIn.isMutable() != true)
			throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");

		final Dimension bitmapDimension = new Dimension( bitmapIn.getWidth(), bitmapIn.getHeight() );

        //Enforce pool ownership of the bitmap.  If it is found in the weak references map, we ok//
        // it by removing that reference.//
        if (removeWeakReferencedBitmap(bitmapIn) == false)
        {
            // Not fatal: a bitmap the pool never handed out is still retained or recycled below.
            DpsLog.w( DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", bitmapDimension.width, bitmapDimension.height, bitmapIn.getConfig() );
        }

        //We can only retain bitmaps that can be used by consumers that need to see its pixels on the CPU.//
        // Subsampled bitmaps are not retained.//
        if ( optionsIn != null && optionsIn.inSampleSize == 1 )
        {
            // The key is taken from the bitmap itself, so a later getBitmap for the same width,
            // height and config finds it.
            final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey( bitmapDimension, bitmapIn.getConfig() );
            BitmapPoolList bitmapPoolList = this._retainedBitmapMap.get(bitmapPoolKey);
            if (bitmapPoolList == null)
            {
                bitmapPoolList = new BitmapPoolList();
                this._retainedBitmapMap.put( bitmapPoolKey, bitmapPoolList );
            } //if

            bitmapPoolList.returnBitmap( bitmapIn );
            // Counted before trim so this bitmap can push the total over the cap. trim picks the
            // least recently accessed bucket first, so the bucket just used is trimmed last.
            this._curMemoryRetained += bitmapIn.getByteCount();

             //Trim if overgrown!//
            trim();

            DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", bitmapDimension.width, bitmapDimension.height, bitmapIn.getConfig() );
            result = true;
        }
        else
        {
            /**
             * Recycle bitmaps that cannot be retained, so their memory is freed right away.
             */
            bitmapIn.recycle();
            // false tells the caller the bitmap is already recycled.
            result = false;
        } //if..else

        return (result);
    }

	/**
	 * Drain any retained bitmaps, clearing the internal pool's buffer.  Hopefully these recycled bitmaps will be
     * GC garbage collected soon.
	 *
     * @return the byte count of the bitmaps drained
	 */
	public synchronized int drain( )
	{
		int byteCount=0;

		final Iterator<Entry<BitmapPoolKey, BitmapPoolList>> retainedBitmapMapIterator = this._retainedBitmapMap.entrySet().iterator();
		while ( retainedBitmapMapIterator.hasNext() )
		{
			final Map.Entry<BitmapPoolKey, BitmapPoolList> retainedBitmapMapEntry = retainedBitmapMapIterator.next();
			final BitmapPoolKey bitmapPoolKey = retainedBitmapMapEntry.getKey();
			final BitmapPoolList retainedBitmapList = retainedBitmapMapEntry.getValue();

            DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", bitmapPoolKey.getDimension().width, bitmapPoolKey.getDimension().height, bitmapPoolKey.getConfig() );
			byteCount += retainedBitmapList.drain();
		} //while

        // The GC hint is sent only when something was actually recycled.
        if (byteCount > 0)
        {
            //Let garbage collection do its thing.  Hopefully before an android VM exception is thrown.//
            System.gc();
        } //if

		// Buckets are removed, not just emptied, so later lookups and trims start from an empty
		// map and the counter matches it.
		this._retainedBitmapMap.clear();
        this._curMemoryRetained = 0;

		DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteCount );

        return (byteCount);
	}

    /**
     * Return the number of bytes of retained bitmaps.
     */
    public synchronized int getRetainedBitmapByteCount()
    {
        int byteCount = 0;

        for ( BitmapPoolList bitmapPoolList : this._retainedBitmapMap.values() )
            byteCount += bitmapPoolList.getByteCount();

        return (byteCount);
    } //getRetainedBitmapByteCount

    /**
     * Drain any retained bitmaps, clearing the internal pool's buffer.  Then log the size
     * of the weak referenced bitmaps that were handed out and not yet returned, and optionally dump them.
     */
    public synchronized void releaseResources( final boolean shouldGenerateSdCardBitmapFilesIn )
    {
        final int byteCount = drain( );
        // drain already hinted GC when it freed bytes, so together these send a GC hint on every
        // call.
        if (byteCount == 0)
            System.gc( );

        int weakRefByteCount=0;
        // These are bitmaps still held by callers, which the pool cannot free.
        for (Bitmap weakReferencedBitmap : this._weakReferencedBitmapSet)
            weakRefByteCount += weakReferencedBitmap.getByteCount( );

        DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", byteCount, weakRefByteCount );

        if (shouldGenerateSdCardBitmapFilesIn == true)
            dumpWeakReferencedBitmaps( );
    } //releaseResources

    /* Create a ref counted bitmap, or ref counted pdf bitmap, depending on the isPdfIn param.
     * Add this bitmap to a list of bitmaps given to calling code, but that it doesn't own.  That
     * calling code is now owner.
     */
    private synchronized RefCountedBitmap createRefCountedBitmap( final Bitmap bitmapIn, final BitmapFactory.Options optionsIn, boolean isPdfIn )
    {
        /**
         * This constructor will use a pool to release bitmaps that are no longer being used.
         */
        RefCountedBitmap result = (isPdfIn == true ? new RefCountedPdfBitmap( bitmapIn, (optionsIn != null ? optionsIn : _bitmapUtils.createOptionsToRecycle( bitmapIn, 1 )), this)
                                                   : new RefCountedBitmap(    bitmapIn, (optionsIn != null ? optionsIn : _bitmapUtils.createOptionsToRecycle( bitmapIn, 1 )), this) );
        // Every wrapped bitmap enters the handed-out set; returnBitmap removes it again.
        this._weakReferencedBitmapSet.add(bitmapIn);

        return (result);
    } //createRefCountedBitmap

    private synchronized boolean removeWeakReferencedBitmap( final Bitmap bitmapIn )
    {
        return this._weakReferencedBitmapSet.remove(bitmapIn);
    } //removeWeakReferencedBitmap

    private synchronized RefCountedBitmap createBitmap( final Dimension dimensionIn, final Bitmap.Config bitmapConfigIn )
    {
        RefCountedBitmap refCountedBitmap = null;
        Bitmap resultBitmap=null;

        // An invalid dimension yields null without trying to allocate, even when the caller passed
        // mayReturnNull false.
        if (dimensionIn.isValid() == false)
        {
            DpsLog.w( DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimensionIn.width, dimensionIn.height, bitmapConfigIn );
        }
        else if ((resultBitmap = Bitmap.createBitmap( dimensionIn.width, dimensionIn.height, bitmapConfigIn )) != null)
        {
            DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimensionIn.width, dimensionIn.height, bitmapConfigIn );
            //On return the caller holds the pool's reference counted bitmap.//
            refCountedBitmap = createRefCountedBitmap( resultBitmap, null, false );
        }
        else
        {
            DpsLog.e( DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimensionIn.width, dimensionIn.height, bitmapConfigIn );
        } //if..else


        return (refCountedBitmap);
    } //createBitmap

	/**
	 * Enforce the limits of our bitmap buffer.
	 *
	 */
	private synchronized void trim( )
	{
		// Trimming starts at the cap, but the loop only continues while retained memory is above
		// it. For example, with a 32 MB cap, 40 MB retained and an oldest bucket of 4 MB bitmaps,
		// the excess is 8 MB, two bitmaps are recycled and the loop ends at 32 MB.
		if (this._curMemoryRetained >= this._maxMemoryUsage )
		{
			DpsLog.v( DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", this._curMemoryRetained, this._maxMemoryUsage );

			BitmapPoolList bitmapPoolList=null;
			do
			{
				// Stops once every bucket is empty, so the loop cannot spin when the counter
				// disagrees with the lists.
				if ((bitmapPoolList = getBitmapListToBeTrimmed( )) == null)
					break;

				// At exactly the cap the excess is 0, yet BitmapPoolList.trim still removes one
				// bitmap.
				final int excessBytesToTrim = this._curMemoryRetained - this._maxMemoryUsage;
				this._curMemoryRetained -= bitmapPoolList.trim( excessBytesToTrim );
			} while ( this._curMemoryRetained > this._maxMemoryUsage );

            //Correct the the current memory retained so it reflects the size of all retained bitmaps.//
            this._curMemoryRetained = getRetainedBitmapByteCount( );
        } //if
	} //trim

    /**
     * Find the non-empty BitmapPoolList that has not been accessed for the longest time.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed(  )
    {
        BitmapPoolList result = null;

        //Find a list where bitmaps are due to be trimmed.//
        for (BitmapPoolList curBitmapPoolList : this._retainedBitmapMap.values( ))
        {
            // Empty buckets are skipped, and null is returned when none holds a bitmap.
            // Time.before keeps the earliest last access.
            if (result == null && curBitmapPoolList.isEmpty( ) == false)
                result = curBitmapPoolList;
            else if (curBitmapPoolList.isEmpty() == false && curBitmapPoolList.getLastAccessTime().before(result.getLastAccessTime()))
                result = curBitmapPoolList;
        } //for

        return (result);
    } //getBitmapListToBeTrimmed

    /**
     * The total bitmap byte count that has been given to consumers of the pool.  We assume they have retained them.
     * So we sum up the sizes they were allocated.
     */
    private synchronized int getInUseBitmapByteCount( )
    {
        int byteCount=0;

        // Counts only handed-out bitmaps that are still reachable. The sum is used for logging
        // only.
        for (Bitmap curBitmap : this._weakReferencedBitmapSet)
            byteCount += curBitmap.getByteCount( );

        return (byteCount);
    } //getInUseBitmapByteCount

    /**
     * This method will dump bitmaps that are referenced by the pool (because we presume they were given to a caller)
     * and saved to a file for any bitmaps that were not returned.  (The weak references are removed as they return.)
     * To generate the file to pull and view from the sd card, call releaseResources with shouldGenerateSdCardFiles=true.
     */
    private synchronized void dumpWeakReferencedBitmaps( )
    {
        // The index numbers the dumped files in the set's iteration order, which is not fixed.
        int x=0;
        for (Bitmap curBitmap : this._weakReferencedBitmapSet)
            ARUtils.saveBitmapToSdCard(x++, curBitmap);
    }//dumpWeakReferencedBitmaps
}
