/*
 * Keeps a JSON summary of an article's parsed XML in a META-INF folder so later loads can skip XML
 * parsing. postProcessManifestFile parses the XML with FolioXmlReader through cacheArticleData,
 * which serializes id, target dimensions, flags and each orientation's tiles via
 * buildJsonForLayout and buildJsonForAsset. readCachedArticleData reverses this with
 * parseJsonTiles, parseJsonBounds and parseJsonAsset. Writer and reader must agree on the KEY
 * names and the format tags pdf, raster and html; file access goes through the injected FileUtils
 * and StreamFactory.
 */
package is.today.restaurants.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.foliomodel.parser.FolioReaderException;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ArticleCacheUtilities {
    /**
     * Set by the generated inject adapter after construction, so this and _fileUtils are null
     * inside the constructor.
     */
    @Inject
    StreamFactory _streamFactory;

    @Inject
    FileUtils _fileUtils;

    /**
     * This is a listing of the JSON keys used in the JSON cached data for easy typo-catching.
     */
    private static final class KEY {
        public static final String CACHE_VERSION = "cacheVersion";

        public static final String ID = "id";
        public static final String WIDE = "wide";
        public static final String NARROW = "narrow";
        public static final String ENABLE_ZOOMING = "enableZooming";
        public static final String ALWAYS_DISPLAY_OVERLAYS = "alwaysDisplayOverlays";

        public static final String PORTRAIT_LAYOUT = "portraitLayout";
        public static final String LANDSCAPE_LAYOUT = "landscapeLayout";

        public static final String LAYOUT_POLICY = "layoutPolicy";
        public static final String SMOOTH_SCROLLING = "smoothscrolling";
        public static final String TILES = "tiles";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";

        public static final String CONTENT = "content";
        public static final String BROWSE = "browse";
        public static final String URI = "uri";
        public static final String FORMAT = "format";
        public static final String PAGE = "page";
    }

    /**
     * Written into every cache file; readCachedArticleData returns null unless the stored value
     * equals this one, so raising it makes each older cache file ignored. A file lacking the key
     * reads as 0 and is ignored too.
     */
    private static final int CACHE_VERSION = 1;
    private static final String ARTICLE_DATA_FILENAME = "ArticleData.json";
    private static final String META_INF_DIR_NAME = "META-INF";

    @Inject
    public ArticleCacheUtilities() {
    }

    /**
     * Caches pre-parsed article data once the article.xml file is available.
     * A partially written cache file is removed when caching fails.
     */
    public void postProcessManifestFile(File articleXmlFile, File articleDir, boolean isRightBinding) {
        // The cache goes under the XML file's parent, while readCachedArticleData looks under the
        // articleDir it is given; the two reach the same file when the XML sits directly in that
        // directory.
        File metaInfDir = _fileUtils.appendPathToFile(articleXmlFile.getParentFile(), META_INF_DIR_NAME);
        File cachedXmlDataFile = _fileUtils.appendPathToFile(metaInfDir, ARTICLE_DATA_FILENAME);
        boolean cached = false;
        try {
            metaInfDir.mkdirs();

            // The old cache is removed before parsing, so a failure below cannot leave a file that
            // describes earlier XML.
            if (cachedXmlDataFile.exists()) {
                cachedXmlDataFile.delete();
            }

            cacheArticleData(articleXmlFile, cachedXmlDataFile, _streamFactory, articleDir, isRightBinding);
            cached = true;
        } catch (IOException e) {
            // Checked failures are logged and swallowed; the caller gets no signal, and a later
            // readCachedArticleData finds no file and returns null.
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } finally {
            // Runs on every exit, including unchecked exceptions such as the
            // IllegalArgumentException from buildJsonForAsset, which still propagates after the
            // partial file is deleted.
            if (!cached && cachedXmlDataFile.exists()) {
                cachedXmlDataFile.delete();
            }
        }
    }

    /**
     * Reads article data from a pre-parsed and cached article.xml file for quick loading
     */
    public ArticleDescriptor readCachedArticleData(File articleDir) {
        InputStream in = null;

        ArticleDescriptor articleData = null;

        File metaInfDir = _fileUtils.appendPathToFile(articleDir, META_INF_DIR_NAME);
        File cachedDataFile = _fileUtils.appendPathToFile(metaInfDir, ARTICLE_DATA_FILENAME);
        // The result is null when no cache file exists, the file is too large, the version
        // differs, or any parse step throws.
        if (cachedDataFile.exists()) {
            int size;
            try {
                long length = cachedDataFile.length();
                // Guards the int cast and the buffer size; a file of Integer.MAX_VALUE bytes or
                // more is skipped and null is returned.
                if (length < Integer.MAX_VALUE) {
                    size = (int) length;
                    in = _streamFactory.createFileInputStream(cachedDataFile);
                    byte[] buffer = new byte[size];

                    // One read call is expected to fill the whole buffer; a shorter count jumps to
                    // the catch and yields null.
                    if (in.read(buffer) != length) {
                        throw new IOException("Failed to read entire file");
                    }

                    String jsonStr = new String(buffer, "UTF-8");
                    JSONObject json = new JSONObject(jsonStr);

                    int cacheVersion = json.optInt(KEY.CACHE_VERSION);

                    if (cacheVersion == CACHE_VERSION) {
                        articleData = new ArticleDescriptor();
                        // id, wide and narrow are required; getString and getInt throw
                        // JSONException when they are absent, and the catch turns that into a null
                        // result.
                        articleData.id = json.getString(KEY.ID);
                        articleData.targetDimensions = new TargetDimension(json.getInt(KEY.WIDE),
                                                                            json.getInt(KEY.NARROW));
                        articleData.enableZooming = json.optBoolean(KEY.ENABLE_ZOOMING);
                        // Defaults to true when the key is absent, whereas enableZooming above
                        // defaults to false.
                        articleData.alwaysDisplayOverlays =
                                json.optBoolean(KEY.ALWAYS_DISPLAY_OVERLAYS, true);

                        // The writer adds a layout object only for an orientation with a non-empty
                        // tile list; when it is absent, that orientation's tiles, policy and
                        // smooth-scrolling flag keep ArticleDescriptor's defaults.
                        JSONObject layoutJson = json.optJSONObject(KEY.PORTRAIT_LAYOUT);
                        if (layoutJson != null) {
                            articleData.isPortraitSmoothscrolling =
                                    layoutJson.optBoolean(KEY.SMOOTH_SCROLLING);

                            String layoutPolicyValue = layoutJson.optString(KEY.LAYOUT_POLICY);
                            if (layoutPolicyValue != null) {
                                articleData.portraitLayoutPolicy =
                                        LayoutType.fromString(layoutPolicyValue);
                            }

                            // getJSONArray requires the tiles key; its absence throws and discards
                            // the whole descriptor, not just this orientation.
                            JSONArray tilesJson = layoutJson.getJSONArray(KEY.TILES);
                            articleData.portraitTiles = parseJsonTiles(tilesJson);
                        }

                        layoutJson = json.optJSONObject(KEY.LANDSCAPE_LAYOUT);
                        if (layoutJson != null) {
                            articleData.isLandscapeSmoothscrolling =
                                    layoutJson.optBoolean(KEY.SMOOTH_SCROLLING);

                            String layoutPolicyValue = layoutJson.optString(KEY.LAYOUT_POLICY);
                            if (layoutPolicyValue != null) {
                                articleData.landscapeLayoutPolicy =
                                        LayoutType.fromString(layoutPolicyValue);
                            }

                            JSONArray tilesJson = layoutJson.getJSONArray(KEY.TILES);
                            articleData.landscapeTiles = parseJsonTiles(tilesJson);
                        }
                    }
                }
            } catch (Exception e) {
                // Catching Exception also covers parseJsonAsset's IllegalArgumentException, so a
                // partly filled descriptor is never returned.
                articleData = null;
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
        }

        return articleData;
    }

    /**
     * Parses the XML into an ArticleDescriptor and writes it as a single UTF-8 JSON object, with
     * append set to false so jsonFile is overwritten. Being static, it receives the stream factory
     * as a parameter instead of reading the field.
     */
    private static void cacheArticleData(File articleXmlFile, File jsonFile,
                                         StreamFactory streamFactory, File articleDir,
                                         boolean isRightBinding) throws FolioReaderException,
        JSONException, IOException {
        OutputStream out = null;
        InputStream xmlStream = null;
        try {
            xmlStream = streamFactory.createFileInputStream(articleXmlFile);
            final ArticleDescriptor articleData =
                    new FolioXmlReader().readArticleFolioXml(xmlStream, articleDir, isRightBinding);

            final JSONObject json = new JSONObject();

            json.put(KEY.CACHE_VERSION, CACHE_VERSION);
            json.put(KEY.ID, articleData.id);
            json.put(KEY.WIDE, articleData.targetDimensions.wideDimension);
            json.put(KEY.NARROW, articleData.targetDimensions.narrowDimension);
            json.putOpt(KEY.ENABLE_ZOOMING, articleData.enableZooming);
            json.putOpt(KEY.ALWAYS_DISPLAY_OVERLAYS, articleData.alwaysDisplayOverlays);

            // An orientation with null or empty tiles gets no layout key, which the reader treats
            // as absent.
            if (articleData.portraitTiles != null && !articleData.portraitTiles.isEmpty()) {
                json.put(KEY.PORTRAIT_LAYOUT,
                        buildJsonForLayout(articleData.portraitTiles, articleData.portraitLayoutPolicy,
                                articleData.isPortraitSmoothscrolling));
            }

            if (articleData.landscapeTiles != null && !articleData.landscapeTiles.isEmpty()) {
                json.put(KEY.LANDSCAPE_LAYOUT,
                        buildJsonForLayout(articleData.landscapeTiles,
                                articleData.landscapeLayoutPolicy,
                                articleData.isLandscapeSmoothscrolling));
            }

            // The JSON is built fully in memory and the output file is opened only after parsing
            // succeeded, so an exception before this point leaves no file behind.
            final byte[] data = json.toString().getBytes("UTF-8");
            out = streamFactory.createFileOutputStream(jsonFile, false);
            out.write(data);
        } finally {
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes the policy token, the smooth-scrolling flag and a tiles array in list order. Each
     * tile is stored as x, y, width and height rather than Rect edges, e.g. bounds left 10, top
     * 20, right 110, bottom 220 become x 10, y 20, width 100, height 200.
     */
    private static JSONObject buildJsonForLayout(final List<Tile> tiles,
                                                 LayoutType layoutPolicy,
                                                 boolean smoothscrolling) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEY.LAYOUT_POLICY, layoutPolicy.toString());
        json.put(KEY.SMOOTH_SCROLLING, smoothscrolling);

        final JSONArray tilesJson = new JSONArray();
        for (final Tile tile : tiles) {
            final JSONObject tileJson = new JSONObject();
            tileJson.put(KEY.X, tile.bounds.left);
            tileJson.put(KEY.Y, tile.bounds.top);
            tileJson.put(KEY.WIDTH, tile.bounds.width());
            tileJson.put(KEY.HEIGHT, tile.bounds.height());
            // putOpt drops the key when buildJsonForAsset returns null for a missing asset, and
            // parseJsonTiles reads that absence back as null.
            tileJson.putOpt(KEY.CONTENT, buildJsonForAsset(tile.content));
            tileJson.putOpt(KEY.BROWSE, buildJsonForAsset(tile.browseThumbnail));

            tilesJson.put(tileJson);
        }

        json.put(KEY.TILES, tilesJson);

        return json;
    }

    /**
     * Returns null for a null asset; otherwise records the uri string, a format tag chosen by
     * runtime type, the page index for PDF assets, and width and height only when size is set.
     */
    private static JSONObject buildJsonForAsset(final Asset asset) throws JSONException {
        JSONObject json = null;
        if (asset != null) {
            json = new JSONObject();
            json.put(KEY.URI, asset.uri.toString());

            if (asset instanceof PdfAsset) {
                json.put(KEY.FORMAT, "pdf");
                json.put(KEY.PAGE, ((PdfAsset) asset).pageIndex);
            } else if (asset instanceof RasterAsset) {
                json.put(KEY.FORMAT, "raster");
            } else if (asset instanceof HtmlAsset) {
                json.put(KEY.FORMAT, "html");
            } else {
                throw new IllegalArgumentException("Unsupported format for cached article data");
            }

            if (asset.size != null) {
                json.put(KEY.WIDTH, asset.size.width);
                json.put(KEY.HEIGHT, asset.size.height);
            }
        }

        return json;
    }

    /**
     * Inverse of buildJsonForAsset: null input gives null, uri and format are required, and width,
     * height and page default to 0, so an asset cached without a size comes back as a 0 by 0
     * Dimension rather than null.
     */
    private static Asset parseJsonAsset(final JSONObject assetJson) throws JSONException {
        Asset asset = null;
        if (assetJson != null) {
            final Uri uri = UriUtils.stringToAndroidUri(assetJson.getString(KEY.URI));
            final String format = assetJson.getString(KEY.FORMAT);
            final Dimension size =
                    new Dimension(assetJson.optInt(KEY.WIDTH), assetJson.optInt(KEY.HEIGHT));
            if (format.equals("pdf")) {
                asset = new PdfAsset(uri, assetJson.optInt(KEY.PAGE), size);
            } else if (format.equals("raster")) {
                asset = new RasterAsset(uri, size);
            } else if (format.equals("html")) {
                asset = new HtmlAsset(uri, size);
            } else {
                // An unknown format tag throws here, and readCachedArticleData catches it and
                // returns null.
                throw new IllegalArgumentException(
                        "Unsupported format in cached " + "article data");
            }
        }

        return asset;
    }

    /**
     * Rebuilds tiles in array order; null input gives null rather than an empty list.
     */
    private static List<Tile> parseJsonTiles(JSONArray tilesJson) throws JSONException {
        List<Tile> tiles = null;
        if (tilesJson != null) {
            tiles = new ArrayList<Tile>();
            final int count = tilesJson.length();
            for (int i = 0; i < count; i++) {
                final JSONObject tileJson = tilesJson.getJSONObject(i);
                final Rect bounds = parseJsonBounds(tileJson);
                Asset content = parseJsonAsset(tileJson.optJSONObject(KEY.CONTENT));
                Asset browseThumbnail = parseJsonAsset(tileJson.optJSONObject(KEY.BROWSE));

                // Each tile's index is its position in the array, e.g. the third entry gets 2; the
                // last argument is null because the cache stores no value for it.
                tiles.add(new Tile(i, content, bounds, browseThumbnail, null));
            }
        }

        return tiles;
    }

    /**
     * Turns x, y, width and height back into Rect edges, e.g. x 10, y 20, width 100, height 200
     * gives left 10, top 20, right 110, bottom 220; a missing key falls back to the empty Rect's
     * 0.
     */
    private static Rect parseJsonBounds(JSONObject tileJson) {
        final Rect bounds = new Rect();
        bounds.left = tileJson.optInt(KEY.X, bounds.left);
        bounds.top = tileJson.optInt(KEY.Y, bounds.top);
        bounds.right = bounds.left + tileJson.optInt(KEY.WIDTH, bounds.width());
        bounds.bottom = bounds.top + tileJson.optInt(KEY.HEIGHT, bounds.height());

        return bounds;
    }

}
