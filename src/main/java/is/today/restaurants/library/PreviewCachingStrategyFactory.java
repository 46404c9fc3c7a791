/*
 * Singleton source of PreviewCachingStrategy objects: each call to create builds a new strategy
 * for the given grid, and every strategy shares the one injected FolioPreviewProvider.
 */
package is.today.restaurants.library;

import is.today.restaurants.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {

    @Inject FolioPreviewProvider _folioPreviewProvider;

    @Inject
    public PreviewCachingStrategyFactory() {
    }

    public PreviewCachingStrategy create(CoverGridView view) {
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }
}
