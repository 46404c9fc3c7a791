/*
 * Single blocking call that produces a preview bitmap for a descriptor.
 */
package is.today.restaurants.library.preview;

import is.today.restaurants.image.RefCountedBitmap;

interface PreviewProvider
{
    RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException;
}
