package is.today.restaurants.library.preview;

import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Folio;

import java.util.Collection;

/**
 * A cache that also serves its stored previews through getPreview.
 */
public interface PreviewCache extends PreviewProvider
{
    /**
     * May retain bitmapRefCounter depending on success.
     */
    boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor);

    /**
     * True when getPreview would return a bitmap for this descriptor.
     */
    boolean isCached(PreviewDescriptor descriptor);

    /**
     * Removes any cache entries associated to a folio that can not be found in keepOnlyForFolios
     */
    void trimCache(Collection<Folio> keepOnlyForFolios) throws InterruptedException;
}
