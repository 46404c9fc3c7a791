/*
 * Orders preview loads first by reason, then by a tiebreaker drawn from one counter shared by
 * every generator, so within a reason a priority made later compares greater. Each generator
 * stamps its fixed reason onto fresh numbers from that counter.
 */
package is.today.restaurants.library.preview;

import java.util.concurrent.atomic.AtomicLong;

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
    private final LoadReason _reason;
    private final Long _tiebreaker;
    
    @Override
    public int compareTo(PreviewLoadPriority other)
    {
        if(other == null)
        {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        
        int reasonCompare = _reason.compareTo(other._reason);
        if(reasonCompare == 0)
        {
            // Tiebreakers from the shared counter start at 1 and grow by one per getNext call, so
            // priorities built through generators differ here.
            return _tiebreaker.compareTo(other._tiebreaker);
        }
        else
        {
            return reasonCompare;
        }
    }
    
    @Override
    public String toString()
    {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }
    
    PreviewLoadPriority(LoadReason reason, Long tiebreaker)
    {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);
    private static Long getLowestPriorityTiebreaker()
    {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    public static class PreviewLoadPriorityGenerator
    {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason)
        {
            _reason = reason;
        }

        public synchronized PreviewLoadPriority getNext()
        {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }

    /**
     * compareTo on this enum follows declaration order, so IN_VIEW sorts before MEMORY_PRE_CACHE,
     * which sorts before DISK_PRE_CACHE.
     */
    public static enum LoadReason
    {
        IN_VIEW, // Classic load operation.
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }
}
