/*
 * Checks the app's bundled assets for HTML content, listing the banner and library asset folders
 * through the injected Context's AssetManager and looking for an index.html entry in each. Both
 * checks log an error and return false when listing fails.
 */
package is.today.restaurants.utils;

import android.content.Context;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for working with assets
 */
@Singleton
public class AssetUtils {
    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    /**
     * Scans the banner listing and returns true on the first index.html entry, so other files in
     * the folder do not count.
     */
    public boolean evaluateBannerAvailability() {
        try {
            String[] files = _context.getAssets().list("banner");
            for (String fn : files) {
                if ("index.html".equals(fn)) {
                    return true;
                }
            }
            // Unable to find index.html, so no banner
            return false;
        } catch (IOException ignored) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
            return false;
        }
    }

    /**
     * Same test as evaluateBannerAvailability for the library folder, done with List.contains
     * instead of a loop.
     */
    public boolean isHtmlLibraryAvailable() {
        try {
            // Looks for an index.html file inside the library folder.
            List<String> files = Arrays.asList(_context.getAssets().list("library"));
            return files.contains("index.html");
        } catch (IOException ignored) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
            return false;
        }
    }
}
