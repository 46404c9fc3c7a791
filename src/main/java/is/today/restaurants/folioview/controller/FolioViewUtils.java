/*
 * Works out which orientation a folio or article is shown in and picks the matching
 * per-orientation data: overlay bounds, tiles, page count, layout policy, smooth scrolling and
 * dimensions. Every article-level answer goes through getArticleOrientation, which uses the
 * article's folio. Only a folio supporting both orientations asks the shared static device
 * utilities for the live orientation. Methods taking an ArticleDescriptor use the article's own
 * data once its manifest is loaded or when no descriptor is given, and the descriptor's data
 * otherwise.
 */
package is.today.restaurants.folioview.controller;

import android.graphics.Rect;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {
    @Inject @SuppressWarnings("UnusedDeclaration")
    public FolioViewUtils() {}

    /**
     * Shared by all instances and stays null until the static injection runs, so a folio
     * supporting both orientations cannot be resolved before then.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    // Helpers, secondary level
    public Orientation getCurrentFolioOrientation(Folio folio) {
        // Portrait is the default for portrait-only folios and for any other value, null included.
        Orientation current_orientation = Orientation.PORTRAIT;
        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            current_orientation = _deviceUtils.getCurrentOrientation();
        } else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            current_orientation = Orientation.LANDSCAPE;
        }

        return current_orientation;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        // Returns the overlay's own bounds object; any value other than PORTRAIT, null included,
        // gives the landscape bounds.
        if (orientation == Orientation.PORTRAIT) {
            return overlay.portraitBounds;
        } else {
            return overlay.landscapeBounds;
        }
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return (getArticleOrientation(article) == Orientation.PORTRAIT);
    }

    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension target_dimensions = folio.getTargetDimensions();

        Dimension current_dimensions;
        // Portrait passes the narrow side first and the wide side second, and landscape swaps
        // them; for example, narrow 768 and wide 1024 give (768, 1024) in portrait and (1024, 768)
        // in landscape.
        if (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT) {
            current_dimensions = new Dimension(target_dimensions.narrowDimension, target_dimensions.wideDimension);
        } else {
            current_dimensions = new Dimension(target_dimensions.wideDimension, target_dimensions.narrowDimension);
        }

        return current_dimensions;
    }

    public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
        if (articleIsPortrait(article)) {
            return (article.isArticleManifestLoaded() || articleDescriptor == null) ? article.getPortraitTiles() : articleDescriptor.portraitTiles;
        } else {
            return (article.isArticleManifestLoaded() || articleDescriptor == null) ? article.getLandscapeTiles() : articleDescriptor.landscapeTiles;
        }
    }

    public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
        int nr_pages;
        if (articleIsPortrait(article)) {
            // The descriptor's count is returned as is; the -1 fallback below applies only to
            // counts read from the article.
            if ( !article.isArticleManifestLoaded() && articleDescriptor != null ) {
                nr_pages =  articleDescriptor.portraitPages;
            } else {
                nr_pages = article.getPortraitPages();
                // A count of -1 falls back to the tile list size, for example 5 tiles give 5; if
                // the tile list is null the result stays -1.
                if (nr_pages == -1) {
                    List<Tile> tiles = article.getPortraitTiles();
                    if (tiles != null) {
                        nr_pages = tiles.size();
                    }
                }
            }
        } else {
            if ( !article.isArticleManifestLoaded() && articleDescriptor != null ) {
                nr_pages =  articleDescriptor.landscapePages;
            } else {
                nr_pages = article.getLandscapePages();
                if (nr_pages == -1) {
                    List<Tile> tiles = article.getLandscapeTiles();
                    if (tiles != null) {
                        nr_pages = tiles.size();
                    }
                }
            }            
        }
        
        return nr_pages;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
        // Orientation picks the portrait or landscape pair first, then the
        // manifest-loaded-or-no-descriptor test picks the article's value over the descriptor's.
        return articleIsPortrait(article) ?  (article.isArticleManifestLoaded() || articleDescriptor == null) ? article.getPortraitLayoutPolicy() : articleDescriptor.portraitLayoutPolicy
                : (article.isArticleManifestLoaded() || articleDescriptor == null) ? article.getLandscapeLayoutPolicy() : articleDescriptor.landscapeLayoutPolicy;
    }

    public boolean isCurrentArticleSmoothscrolling(Article article) {
        // Reads only the article; smooth scrolling has no descriptor fallback.
        return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {
        // Only the source of the target dimensions depends on the descriptor; orientation still
        // comes from the article's folio.
        TargetDimension target_dimensions = (article.isArticleManifestLoaded() || articleDescriptor == null) ? article.getTargetDimensions() : articleDescriptor.targetDimensions;

        Dimension current_dimensions;
        if (articleIsPortrait(article)) {
            current_dimensions = new Dimension(target_dimensions.narrowDimension, target_dimensions.wideDimension);
        } else {
            current_dimensions = new Dimension(target_dimensions.wideDimension, target_dimensions.narrowDimension);
        }

        return current_dimensions;
    }

    public boolean isCurrentArticleHTML(Article article) {
        // Passing null forces the article's own tiles; the result is true at the first HtmlAsset
        // tile and false for a null or empty list.
        List<Tile> tiles = getCurrentArticleTiles(article, null);
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (tile.content instanceof HtmlAsset) return true;
            }
        }

        return false;
    }
}
