package is.today.restaurants.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for working with bitmaps.
 */
@Singleton
public class BitmapUtils {
    @Inject
    public BitmapUtils() {
    }

    /**
     * Options for decoding into an existing bitmap; reusing a bitmap through inBitmap requires it
     * to be mutable. A sampleSize of 2 decodes at half width and half height.
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = inBitmap;
        options.inSampleSize = sampleSize;
        options.inMutable = true;
        return options;
    }


    /**
     * Computes the estimate size in bytes of a bitmap given a width and height. Use ARGB_8888
     * as the default bitmap config.
     * @param width The width of the bitmap.
     * @param height The height of the bitmap.
     * @return The estimated size in bytes of the bitmap statistically loaded in memory.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        // Example: 1024 x 768 at 4 bytes per pixel is 3,145,728 bytes.
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Computes the estimate size in bytes of a bitmap given a width, height and color config.
     * @param width The width of the bitmap.
     * @param height The height of the bitmap.
     * @param colorConfig The {@link Bitmap.Config} of the Bitmap.
     * @return The estimated size in bytes of the bitmap statistically loaded in memory.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config colorConfig) {
        // Computed in int arithmetic, so products above Integer.MAX_VALUE wrap.
        return width * height * getBytesPerPixel(colorConfig);
    }

    /**
     * Get the number of bytes (or an approximation) of the system for a pixel of a bitmap
     * with a given {@link android.graphics.Bitmap.Config}.
     * @param config The {@link Bitmap.Config} of the Bitmap.
     * @return The number of bytes per pixels for this config.
     */
    public int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel = 0;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ARGB_4444:
                if (Build.VERSION.SDK_INT >= 19) { // From API 19 on, ARGB_4444 is counted like ARGB_8888
                    bytesPerPixel = 4;
                }
                else {
                    bytesPerPixel = 2;
                }
                break;
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            // Any config not listed above throws instead of getting a guessed size.
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
        return bytesPerPixel;
    }
}
