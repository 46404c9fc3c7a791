/*
 * Turns a tile's content asset into a displayable IContent, choosing the view by the asset's
 * runtime type. contentForTile inspects tile.content and sends it to one of three builders for
 * raster, PDF or HTML assets, passing along the tile's browse thumbnail only when that thumbnail
 * is a raster asset. The raster and PDF builders stack AssetViews with different load priorities
 * inside a CrossfadeView, taking renderers from the injected RendererFactory and sharing the
 * injected SignalFactory; the HTML builder returns a single HtmlAssetView. Dependencies arrive as
 * fields after construction, so the builders only work on an instance obtained from the injector.
 */
package is.today.restaurants.content;

import android.content.Context;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.model.Article;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    @Inject
    public ContentFactory() {}

    /**
     * Returns null when tile is null or its content is none of the three handled asset types, so
     * callers must handle a null result. A thumbnail of any non-raster type is dropped and treated
     * as absent.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent content = null;
        if (tile != null) {
            final RasterAsset browseThumbnail = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset) tile.browseThumbnail : null;
            if (tile.content instanceof RasterAsset) {
                content = contentForRasterAsset(article, (RasterAsset) tile.content, browseThumbnail, context);
            } else if (tile.content instanceof PdfAsset) {
                content = contentForPdfAsset(article, (PdfAsset) tile.content, browseThumbnail, context);
            } else if (tile.content instanceof HtmlAsset) {
                content = contentForHtmlAsset(article, (HtmlAsset) tile.content, browseThumbnail, context);
            }
        }
        return content;
    }

    /**
     * Builds two layers: the optional thumbnail loads at background priority and the full raster
     * at foreground priority; the third layer slot is passed null because a raster has no viewport
     * layer.
     */
    private CrossfadeView contentForRasterAsset(Article article, RasterAsset rasterAsset, RasterAsset browseThumbnail, Context context) {
        final AssetView browseView = (browseThumbnail == null) ? null :
                new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail),
                        LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        final AssetView rasterView = new AssetView(context, rasterAsset, _rendererFactory.rendererForAsset(article, rasterAsset),
                LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // The CrossfadeView itself is tagged TILE_BACKGROUND, whatever the priorities of its inner
        // layers.
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, browseView, rasterView, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset, RasterAsset browseThumbnail, Context context) {
        // The thumbnail URI is logged as the literal text null when there is no thumbnail;
        // pdfAsset.uri must be non-null or this log line throws.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), (browseThumbnail == null) ? "null" : browseThumbnail.uri.toString());
        final AssetView proxyView = (browseThumbnail == null) ? null :
                new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail),
                        LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        // fullView and viewportView wrap the same PDF asset but get renderers that differ in the
        // last flag (false versus true) and load at TILE_FOREGROUND versus TILE_VIEWPORT priority,
        // so a PDF tile yields up to three layers.
        final AssetView fullView = new AssetView(context, pdfAsset,
                _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false),
                LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        final AssetView viewportView = new AssetView(context, pdfAsset,
                _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true),
                LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, proxyView, fullView, viewportView, _signalFactory, -1);
    }

    /**
     * browseThumbnail is not used here, so HTML tiles get no thumbnail layer; the article's named
     * anchor and trusted flag are read once, when the view is built.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset htmlAsset, RasterAsset browseThumbnail, Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        return new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND,
                article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
    }

//-----------------------------------------------------------------------------
//  Injected dependencies
//-----------------------------------------------------------------------------

    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    /**
     * Handed to every view built here, so all tile content shares one signal factory.
     */
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
}
