/*
 * Fetches a folio's preview for one orientation from the distribution service and scales it to the
 * descriptor's width and height, returning null when the download gives nothing. Logs the start
 * and the outcome of each download with the current thread id.
 */
package is.today.restaurants.library.preview;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;

class RemotePreviewProvider implements PreviewProvider
{
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory)
    {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException
    {
        final Folio folio = previewDescriptor.folio;
        final Orientation orientation = previewDescriptor.orientation;
        final int width = previewDescriptor.dimensions.width;
        final int height = previewDescriptor.dimensions.height;

        RefCountedBitmap result = null;
        
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), previewDescriptor);

        RefCountedBitmap tempResult = _distributionService.getLibraryPreview(folio, orientation);
        
        if (tempResult != null)
        {
            // When scaling produces a new bitmap the downloaded one is released, since only the
            // scaled copy is returned; when the factory hands back the same object it is returned
            // unreleased.
            RefCountedBitmap scaledResult = _bitmapFactory.createScaledBitmap(tempResult, width, height);
            if(scaledResult != tempResult)
            {
                tempResult.release();
            }
            result = scaledResult;

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), previewDescriptor);
        }
        else
        {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), previewDescriptor);
        }

        // Null here means the service returned no bitmap; exceptions from the service or factory
        // are not caught and reach the caller.
        return result;
    }
}
