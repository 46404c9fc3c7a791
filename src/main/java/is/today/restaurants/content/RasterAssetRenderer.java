/*
 * Turns a raster image asset into a reference-counted bitmap by decoding its file through the
 * injected BitmapFactory, and is scheduled on the scheduler passed in.
 */
package is.today.restaurants.content;

import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset imageAsset, PrioritizedTaskScheduler<LoadPriority> rendererScheduler,
                               BitmapFactory bitmapFactory) {
        super(rendererScheduler);
        _asset = imageAsset;

        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Decodes the file at the asset's URI path on every call; the renderer keeps no decoded
        // result between calls.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
