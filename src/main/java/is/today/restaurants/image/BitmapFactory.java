/*
 * Decodes image files and byte arrays into bitmaps whose sides stay within a device-derived
 * maximum, sharing memory through a bitmap pool. Each pooled decode first reads only the bounds,
 * derives a power-of-two sample size from them, and then either decodes into a pooled bitmap of
 * exactly that size (sample size 1) or decodes a new downsampled bitmap that the pool wraps in a
 * reference count. When instant viewing applies and the file is not on disk, the bytes are fetched
 * on demand and decoded from memory. decodeAssetWithoutBitmapPool instead threads one Options
 * object through repeated calls, so each decode can reuse the bitmap from the previous one.
 */
package is.today.restaurants.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import is.today.restaurants.MainApplication;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {

    /**
     * Computed once when the class loads, from the system display metrics, so it stays fixed for
     * the process.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    @Inject FileUtils _fileUtils;
    @Inject SettingsService _settingService;

    @Inject BitmapUtils _bitmapUtils;

    @Inject BitmapPool _bitmapPool;
    @Inject FolioViewModel _model;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject MemoryManager _memoryManager;

    /**
     * Static, so it is set by the static injection rather than by the per-instance injection.
     */
    @Inject static DeviceUtils _deviceUtils;

    @Inject
    public BitmapFactory() {
        // Pulls the injected fields from the application graph here, so an instance made with
        // plain new is already usable.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     *
     * Description: A method to decode a file Asset without using the bitmap pool
     *
     * 1) If prevOptions is null, allocate new options with a mutable bitmap and the minimum inSampleSize.
     *
     * 2) If prevOptions.inBitmap is set but was scaled down or no longer matches the asset width/height, recycle it
     * and reset the inSampleSize to the minimum inSampleSize.
     *
     * 3) Decode the file asset into the options passed in; the decoded bitmap is stored in inBitmap.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay,
            IContentLifecycle.LifecycleState state, Asset rasterAsset,
            android.graphics.BitmapFactory.Options prevOptions) {
        android.graphics.BitmapFactory.Options options = null;
        Bitmap bitmap = null;

        // A fresh Options gets a mutable target so that a later call can decode into the same
        // bitmap.
        if (prevOptions == null) {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(rasterAsset.size);
        }
        else {
            // Drop the reused bitmap if it was previously scaled down or the asset width/height changed
            if (prevOptions.inBitmap != null
                    && (prevOptions.inSampleSize != 1
                            || rasterAsset.size.width != prevOptions.inBitmap.getWidth()
                    || rasterAsset.size.height != prevOptions.inBitmap.getHeight())) {

                // Recycling frees the pixel memory at once; clearing the field makes the next
                // decode allocate a new bitmap.
                prevOptions.inBitmap.recycle();
                prevOptions.inBitmap = null;

                // Set the inSampleSize to minInSampleSize
                prevOptions.inSampleSize = getMinimumInSampleSize(rasterAsset.size);
            }
            // Options with no inBitmap, or with an unscaled bitmap of matching size, are reused as
            // they are and keep their earlier inSampleSize.
            options = prevOptions;
        }

        String assetPath = rasterAsset.uri.getPath();

        try {
            // This decode runs for every asset; if the on-demand download below returns null, this
            // is the result that is kept.
            bitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);

            // Whether instant viewing applies is read from the article's folio here, not from the
            // settings check that isInstantViewable uses.
            if (article.getFolio().isInstantViewable() && !_fileUtils.pathExists(assetPath)) {
                // The asset was not yet saved to the file directory, so download it on demand
                byte[] imageBytes = _instantViewingUtils.onDemandDownloadRasterAsset(assetPath);
                if (imageBytes != null) {
                    bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                }
            }
            else {
                bitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);
            }

        }
        catch (OutOfMemoryError oome) {
            // After an OutOfMemoryError, bitmap keeps whatever was assigned before the failure,
            // possibly null, and that value is still stored below.
            _memoryManager.onOutOfMemory(overlay, state); // Alert the memory manager
        }

        // The decoded bitmap is returned in inBitmap, so passing these options into the next call
        // lets that decode reuse it.
        options.inBitmap = bitmap;

        return options;
    }

    public RefCountedBitmap decodeFile(String fileName) {
        RefCountedBitmap tempBitmapRef = null;
        // Normalizing first makes the existence check and both decode paths use the same form of
        // the path.
        fileName = _fileUtils.normalizeUnicodeInFilePath(fileName);

        if (isInstantViewable() && !_fileUtils.pathExists(fileName)) {
            // The asset was not yet saved to the file directory, so download it on demand
            byte[] imageBytes = _instantViewingUtils.onDemandDownloadRasterAsset(fileName);
            if (imageBytes != null) {
                tempBitmapRef = decodeByteArray(imageBytes, 0, imageBytes.length);
            }
        }
        else {
            // Bounds are read without decoding pixels and then scaled; for example, a 5000x3000
            // file with a limit of 2048 gives inSampleSize 4 and a 1250x750 target.
            Dimension size = getDimensions(fileName);
            int inSampleSize = getMinimumInSampleSize(size);
            Dimension inSampleSize2Size = getScaledDimensions(size, inSampleSize);
            android.graphics.BitmapFactory.Options options;

            if (inSampleSize == 1) {
                // Only unscaled decodes draw on the pool; if the pool returns null, nothing is
                // decoded and the method returns null.
                tempBitmapRef = _bitmapPool.getBitmap(inSampleSize2Size, Bitmap.Config.ARGB_8888, false);
                if (tempBitmapRef != null) {
                    options = _bitmapUtils.createOptionsToRecycle(tempBitmapRef.getBitmap(),
                            inSampleSize);
                    Bitmap tempBitmap = android.graphics.BitmapFactory.decodeFile(fileName, options);
                    // The decoder returns a different bitmap when it cannot decode into the pooled
                    // one, so this branch only returns a reference that wraps the pooled bitmap
                    // and releases it otherwise.
                    if (tempBitmap == null || (tempBitmap != tempBitmapRef.getBitmap())) {
                        tempBitmapRef.release();
                        tempBitmapRef = null;
                    }
                    else {
                        tempBitmapRef.setOptions(options);
                    }
                }
            }
            else {
                // Downsampled decodes get no reuse target and allocate a new bitmap, which the
                // pool then wraps; a null decode result is handed to refCountBitmap as it is.
                options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
                Bitmap tempBitmap = android.graphics.BitmapFactory.decodeFile(fileName, options);
                tempBitmapRef = _bitmapPool.refCountBitmap(tempBitmap, options);
            }
        }

        if (tempBitmapRef == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return tempBitmapRef;
    }

    /**
     * Follows the same flow as decodeFile, with the bounds read from the given byte range; instant
     * viewing is not checked here.
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int len) {
        RefCountedBitmap tempBitmapRef;

        Dimension size = getDimensions(data, offset, len);
        int inSampleSize = getMinimumInSampleSize(size);
        Dimension inSampleSize2Size = getScaledDimensions(size, inSampleSize);
        android.graphics.BitmapFactory.Options options;

        if (inSampleSize == 1) {
            tempBitmapRef = _bitmapPool.getBitmap(inSampleSize2Size, Bitmap.Config.ARGB_8888, false);
            if (tempBitmapRef != null) {
                options = _bitmapUtils.createOptionsToRecycle(tempBitmapRef.getBitmap(), 1);
                Bitmap tempBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, len, options);
                if (tempBitmap == null || (tempBitmap != tempBitmapRef.getBitmap())) {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    tempBitmapRef.release();
                    tempBitmapRef = null;
                }
                else {
                    tempBitmapRef.setOptions(options);
                }
            }
        }
        else {
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap tempBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, len, options);
            tempBitmapRef = _bitmapPool.refCountBitmap(tempBitmap, options);
        }

        if (tempBitmapRef == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return tempBitmapRef;
    }

    public int getMinimumInSampleSize(Dimension size) {
        int value;
        // For a limit of 2048 and a 5000x3000 size: ceil(5000/2048) is 3, log2(3) of about 1.58
        // rounds up to 2, so the result is 4; a size within the limit on both sides gives 1.
        if (size.width > MAX_BITMAP_SIZE || size.height > MAX_BITMAP_SIZE) {
            // If either width OR height > MAX_BITMAP_SIZE calculate the inSampleSize to lower
            // the resolution.
            int maxDimSize = size.width > size.height ? (int) Math.ceil(((double) size.width / MAX_BITMAP_SIZE)) : (int) Math.ceil(((double) size.height / MAX_BITMAP_SIZE));
            // Rounding the exponent up gives a power of two at least as large as the ratio, so
            // each side divided by the result is at most MAX_BITMAP_SIZE.
            int pow = (int) Math.ceil((Math.log(maxDimSize) / Math.log(2.0)));
            value = (int) Math.pow(2.0, pow);
        }
        else {
            value = 1;
        }
        return value;
    }

    public Dimension getScaledDimensions(Dimension dim, int scaleFactor) {
        // Zero and negative factors are rejected before they can reach the division below.
        if (scaleFactor < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        if (scaleFactor == 1) {
            // A factor of 1 returns the same Dimension object, not a copy.
            return dim;
        }
        else {
            // Integer division truncates; for example, 5001x3001 at factor 4 gives 1250x750.
            return new Dimension(dim.width / scaleFactor, dim.height / scaleFactor);
        }
    }

    /**
     * Returns rcb itself when the size already matches; otherwise a new pooled reference is
     * returned (or null when the pool has no bitmap) and rcb stays with the caller to release.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap rcb, int width, int height) {
        Bitmap source = rcb.getBitmap();

        int bmpWidth = source.getWidth();
        int bmpHeight = source.getHeight();

        // Any difference in width or height means drawing into a pooled bitmap of the requested
        // size.
        if ((width != bmpWidth) || (height != bmpHeight)) {
            RefCountedBitmap refCountMe = _bitmapPool.getBitmap(new Dimension(width, height),
                    Bitmap.Config.ARGB_8888, false);
            if (refCountMe == null) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.createScaledBitmap failed.");
                return null;
            }

            Canvas c = new Canvas();

            Paint paint = new Paint();
            // Filtering smooths the pixels when the source is stretched or shrunk into the
            // destination rectangle.
            paint.setFilterBitmap(true);

            c.setBitmap(refCountMe.getBitmap());
            // A null source rectangle draws the whole source bitmap, scaled to fill the width by
            // height destination.
            c.drawBitmap(source, null, new Rect(0, 0, width, height), paint);

            refCountMe.setOptions(null);// ok to set options because we draw above to canvas

            return refCountMe;
        }

        return rcb;
    }

    public RefCountedPdfBitmap
            copyAndCreateRefCountedPdfBitmap(android.graphics.Bitmap pdfBitmap) {
        RefCountedPdfBitmap pdfRefCountedBitmap = null;
        if (pdfBitmap != null) {
            // If the pool reports that a bitmap of this size and config cannot be created, the
            // pool is drained before the copy is allocated.
            if (!_bitmapPool.canCreateBitmap(pdfBitmap.getWidth(), pdfBitmap.getHeight(),
                    pdfBitmap.getConfig())) {
                _bitmapPool.drain();
            }
            // The copy keeps the source config and mutability, and the pool wraps the copy, not
            // pdfBitmap itself.
            Bitmap imageBitmapCopy = pdfBitmap.copy(pdfBitmap.getConfig(), pdfBitmap.isMutable());

            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(imageBitmapCopy, 1);
            pdfRefCountedBitmap = _bitmapPool.refCountPdfBitmap(imageBitmapCopy, options);
        }

        return pdfRefCountedBitmap;
    }

    public void releaseResources(boolean clearAll) {
        _bitmapPool.releaseResources(clearAll);
    }

    private Dimension getDimensions(String fileName) {
        // Decodes only the bounds, so no pixels are allocated; outWidth and outHeight are -1 if
        // the file cannot be decoded.
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(fileName, opts);
        return new Dimension(opts.outWidth, opts.outHeight);
    }

    private Dimension getDimensions(byte[] data, int offset, int len) {
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, len, opts);
        return new Dimension(opts.outWidth, opts.outHeight);
    }

    private static int getMaxBitmapSize() {
        // Screens up to 2048 px on their longer side get 2048 and screens up to 4096 get 4096;
        // larger screens log an error and still get 4096, so a 2560x1600 screen gives 4096.
        int maxBitmapDims = 2048;

        // Resources.getSystem needs no Context, which this static initializer does not have.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int screenSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        if ((screenSize <= 2048)) {
            maxBitmapDims = 2048;
        }
        else if ((screenSize > 2048) && (screenSize <= 4096)) {
            maxBitmapDims = 4096;
        }
        else {
            // If we are greater than 4096 we are not currently supported
            DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                    "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)",
                    screenSize);
            maxBitmapDims = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d",
                maxBitmapDims);

        return maxBitmapDims;
    }

    private boolean isInstantViewable() {
        boolean isInstantView = false;

        // Instant viewing needs the setting turned on and a current folio; a null model or a null
        // folio yields false.
        if (_settingService.isInstantViewingTurnedOn() && _model != null) {
            Folio currentFolio = _model.getCurrentFolio();
            if (currentFolio != null) {
                isInstantView = currentFolio.isInstantViewable();
            }
        }
        return isInstantView;
    }
}
