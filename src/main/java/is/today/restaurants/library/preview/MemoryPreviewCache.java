/*
 * Keeps decoded previews in memory, keyed by folio id, with each folio holding a small list of
 * entries told apart by width, height, orientation and the folio's preview version for that
 * orientation. cachePreview retains the bitmap once for each entry it stores, and trimCache drops
 * whole folios and releases those references. getPreview and isCached only look up entries. Every
 * public method and the private removal helper are synchronized on the instance, so the map and
 * its lists are read and changed under one lock.
 */
package is.today.restaurants.library.preview;

import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MemoryPreviewCache implements PreviewCache
{
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor)
    {
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;

        // The version is read from the folio at lookup time, so once a folio reports a new
        // portrait or landscape preview version, older entries stop matching; they stay in the
        // list until trimCache removes that folio.
        final int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();

        final List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(descriptor.folio.getId());

        if(cacheEntries != null)
        {
            for(CacheEntry entry : cacheEntries)
            {
                if(entry.width == width && entry.height == height && entry.orientation == orientation && entry.version == version)
                {
                    // Hands back the cached reference without retaining it; the cache keeps its
                    // own retain until the folio is trimmed.
                    return entry.bitmapRefCounter;
                }
            }
        }

        return null;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor)
    {
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;

        final int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();
        final String folioId = descriptor.folio.getId();

        // Check if a similar entry is already in our cache.
        boolean alreadyCached;

        // Get the relevant cache entries
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);

        // If the entries exist, then loop through and look for a similar entry
        if (cacheEntries != null)
        {
            // Each loop pass overwrites the flag, so the break is what keeps a true result;
            // without it a later non-matching entry would reset it to false.
            alreadyCached = false;

            // Loop through all entries and look for a match
            for(CacheEntry entry : cacheEntries)
            {
                // If we find a match, then we're improperly trying to cache the entry
                alreadyCached = (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version);
                if(alreadyCached)
                {
                    break;
                }
            }
        }
        else // The entry does not exist, we must create the List to hold the contents
        {
            cacheEntries = new ArrayList<CacheEntry>(2);
            // The new list is put in the map before the add below, so the entry lands in the list
            // that later lookups read.
            _folioIdToCacheEntries.put(folioId, cacheEntries);
            alreadyCached = false;
        }

        // Only add the bitmap if an equal entry is not already in this cache.
        if(!alreadyCached)
        {
            // This retain belongs to the cache and is balanced by the release in
            // uncachePreviewsByFolioId; a duplicate skips both, so the caller's reference count is
            // left unchanged.
            bitmapRefCounter.retain();

            // This is our entry, add to the List.
            cacheEntries.add(new CacheEntry(bitmapRefCounter, orientation, width, height,  version));
        }

        // Returns true whether a new entry was added or a matching one already existed.
        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor)
    {
        return getPreview(descriptor) != null;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> keepOnlyForFolios)
    {
        final Set<String> folioIdsToKeep = new HashSet<String>(keepOnlyForFolios.size());
        for(Folio folio : keepOnlyForFolios)
        {
            folioIdsToKeep.add(folio.getId());
        }

        // Ids are gathered in a separate list first because removing from the map while iterating
        // its key set would throw ConcurrentModificationException. For example, keeping folios A
        // and B while the map holds A and C removes only C.
        List<String> foliosToUnCacheByFolioId = new ArrayList<String>();
        for(String folioId : _folioIdToCacheEntries.keySet())
        {
            if(!folioIdsToKeep.contains(folioId))
            {
                foliosToUnCacheByFolioId.add(folioId);
            }
        }

        for(String folioId : foliosToUnCacheByFolioId)
        {
            uncachePreviewsByFolioId(folioId);
        }
    }

    private synchronized void uncachePreviewsByFolioId(String folioId)
    {
        // An id that is absent yields null and nothing is released.
        List<CacheEntry> cacheEntriesToDestroy = _folioIdToCacheEntries.remove(folioId);

        if(cacheEntriesToDestroy != null)
        {
            for(CacheEntry entry : cacheEntriesToDestroy)
            {
                entry.bitmapRefCounter.release();
            }
        }
    }

    /**
     * Each folio id maps to its own list, started with room for two entries, and a list is only
     * removed as a whole by trimCache.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    private static class CacheEntry
    {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width, height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version)
        {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
