/*
 * Turns folio manifests into model objects: readTopLevelFolioXml fills a FolioDescriptor with one
 * ArticleDescriptor per article and hands it to the injected FolioFactory, and readArticleFolioXml
 * reads one article's manifest into an ArticleDescriptor whose tiles are laid out per orientation.
 * Each element reader starts on the element's start tag and loops while nextTag returns START_TAG,
 * skipping unknown children, and it returns once the end tag is consumed. Attributes reach objects
 * by reflection through setFields and convert, so public field names and types define what a
 * manifest can set. Containers and slideshows are read into intermediate objects and converted
 * afterwards.
 */
package is.today.restaurants.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.AdOverlay;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.BaseOverlayAction;
import is.today.restaurants.foliomodel.BindableOverlay;
import is.today.restaurants.foliomodel.ButtonOverlay;
import is.today.restaurants.foliomodel.ChangeStateOverlayAction;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.HyperlinkOverlay;
import is.today.restaurants.foliomodel.ImageOverlay;
import is.today.restaurants.foliomodel.ImagePanOverlay;
import is.today.restaurants.foliomodel.ImageSequenceOverlay;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.NextStateOverlayAction;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OpenLinkAction;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.OverlayActionGroup;
import is.today.restaurants.foliomodel.OverlayEvent;
import is.today.restaurants.foliomodel.PanoramaOverlay;
import is.today.restaurants.foliomodel.PauseOverlayAction;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.PlaySlideshowOverlayAction;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.ResetOverlayAction;
import is.today.restaurants.foliomodel.ScrollableFrameOverlay;
import is.today.restaurants.foliomodel.SetPropertyOverlayAction;
import is.today.restaurants.foliomodel.SleepOverlayAction;
import is.today.restaurants.foliomodel.StartOverlayAction;
import is.today.restaurants.foliomodel.StopOverlayAction;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.utils.BaseXmlParser;
import is.today.restaurants.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the manifests (<code>Folio.xml</code>) of a folio directory: the top-level one, which lists the articles, and
 * the one in each article's subdirectory (named after the article id), which describes its pages and overlays.
 * <p>
 * Vocabulary. Elements and attributes are named after the model's classes and public fields; an attribute sets the
 * field of the same name (text, numbers, <code>true|false</code>, the enums' own strings, <code>WxH</code> sizes,
 * <code>a.b.c</code> versions, <code>yyyy-MM-dd'T'HH:mm:ssZ</code> dates, colours as <code>#AARRGGBB</code>, points as
 * <code>x,y</code>). Relative paths are files under the article directory and become <code>file://</code> URIs;
 * values with a scheme are kept as they are.
 * <pre>
 * &lt;folio id formatVersion targetViewerVersion orientation isRightBinding targetDimensions date lastUpdated
 *        magazineTitle folioNumber description ...&gt;            FolioDescriptor
 *   &lt;contentStack id title kicker author description toc hideFromToc isAdvertisement .../&gt;   one per article
 * &lt;/folio&gt;
 *
 * &lt;contentStack id formatVersion targetViewerVersion targetDimensions layout smoothScrolling
 *        alwaysDisplayOverlays enableZooming isTrustedContent title description author kicker section toc
 *        hasPhoto hasVideo hasAudio hasSlideshow isAdvertisement hideFromToc lastUpdated&gt;   ContentStack; id and
 *                                                    targetDimensions are required
 *   &lt;tags&gt;&lt;tag&gt;text&lt;/tag&gt;&lt;/tags&gt;  &lt;intents&gt;&lt;intent&gt;text&lt;/intent&gt;&lt;/intents&gt;
 *   &lt;otherMetadata&gt;&lt;entry key&gt;text&lt;/entry&gt;&lt;/otherMetadata&gt;
 *   &lt;portraitAssets&gt; &lt;landscapeAssets&gt;              an orientation exists when its list does
 *     &lt;contentStackAsset&gt;                           one page (tile), in reading order
 *       &lt;content|thumbnail|scrubber source type size includesOverlays paginated/&gt;   AssetRendition
 *   &lt;overlays&gt;&lt;overlay id type contentDescriptionForAutomation ...fields of its class...&gt;
 *     &lt;portraitBounds x y width height/&gt; &lt;landscapeBounds .../&gt;   article coordinates; child overlays
 *                                                    are relative to their parent
 *     &lt;overlayAsset id source tag landscape type size/&gt;
 *     &lt;onEventOverlayBinding type&gt;  one action  &lt;/onEventOverlayBinding&gt;
 *     &lt;matchOverlayBinding target attributeToMatch valueToMatch attributeToSet .../&gt;
 * </pre>
 * Overlay <code>type</code> is an {@link OverlayType} string. Asset tags: image <code>asset|pdfThumbnail</code>,
 * image pan <code>asset</code> (plus <code>portraitInitialViewport</code>/<code>landscapeInitialViewport</code>
 * rectangles), button <code>normal|selected|down|disabled</code>, audio <code>play|pause</code>, hyperlink
 * <code>upState|downState</code>; image sequence and panorama take their assets in order. Actions:
 * <code>overlayActionGroup type</code> holding further actions, <code>changeStateOverlayAction state</code>,
 * <code>nextStateOverlayAction isForwardDirection stopAtEnd</code>, <code>playSlideshowOverlayAction</code>,
 * <code>start|stop|pause|reset|sleep|setPropertyOverlayAction</code> and <code>openLinkAction uri
 * requestConfirmation openInApp</code>, each with <code>target</code> and <code>loopCount</code>.
 * A <code>container</code> or <code>scrollable frame</code> holds <code>overlayEvent type handler
 * reverseDirection</code>, <code>overlayState id overlays="childId ..."</code> and an <code>overlays</code> list of
 * children; with a <code>scroll</code> handler (or type <code>scrollable frame</code>) it becomes a
 * {@link ScrollableFrameOverlay}, otherwise a {@link MultiStateOverlay}. A <code>slideshow</code> holds
 * <code>overlayAsset id</code> images and <code>portraitLayout</code>/<code>landscapeLayout</code> with
 * <code>displayBounds</code> and <code>button targetId defaultId selectedId stopEnabled</code> (with
 * <code>bounds</code>), all relative to the slideshow; it becomes a MultiStateOverlay (one state per image not used
 * by a button, id <code>slideshowId-imageId</code>, attribute <code>state</code>) and one ButtonOverlay per target
 * state (<code>slideshowId-stateId-button</code>).
 * <p>
 * Tiles stack down for a vertical layout and to the right for a horizontal one; a right-bound horizontal article
 * has its tiles reversed, and its overlays move with their pages. Each top-level overlay is put into every tile its
 * bounds cross. A scrollable frame's chunk grid is indexed [row][column], one chunk per frame size.
 */
public class FolioXmlReader extends BaseXmlParser {

    /**
     * Maps an action element's name to its class. readAction looks the name up here and throws
     * when the name is missing from the table; it creates all but three of these classes through
     * their no-argument constructors. A new action element needs an entry here and, if its class
     * has no such constructor, a case in readAction.
     */
    private static final Map<String, Class<? extends BaseOverlayAction>> ACTIONS = new HashMap<String, Class<? extends BaseOverlayAction>>();

    static {
        ACTIONS.put("overlayActionGroup", OverlayActionGroup.class);
        ACTIONS.put("changeStateOverlayAction", ChangeStateOverlayAction.class);
        ACTIONS.put("nextStateOverlayAction", NextStateOverlayAction.class);
        ACTIONS.put("playSlideshowOverlayAction", PlaySlideshowOverlayAction.class);
        ACTIONS.put("startOverlayAction", StartOverlayAction.class);
        ACTIONS.put("stopOverlayAction", StopOverlayAction.class);
        ACTIONS.put("pauseOverlayAction", PauseOverlayAction.class);
        ACTIONS.put("resetOverlayAction", ResetOverlayAction.class);
        ACTIONS.put("sleepOverlayAction", SleepOverlayAction.class);
        ACTIONS.put("setPropertyOverlayAction", SetPropertyOverlayAction.class);
        ACTIONS.put("openLinkAction", OpenLinkAction.class);
    }

    /**
     * Filled by injection before any read. readTopLevelFolioXml uses it as its last step to turn
     * the descriptor into a Folio; readArticleFolioXml never touches it.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * An empty constructor lets the injector create the reader; the factory field is filled in
     * afterwards by field injection.
     */
    @Inject
    public FolioXmlReader() {
    }

    // region Top-level manifest

    /**
     * Reads a folio directory's manifest and builds the folio through the FolioFactory, with one article per
     * <code>contentStack</code>; the articles' own manifests are read later.
     */
    public Folio readTopLevelFolioXml(InputStream stream, Uri folioDir) throws FolioReaderException {
        // The descriptor is filled field by field from the root element's attributes, then gains
        // one ArticleDescriptor per contentStack child.
        final FolioDescriptor descriptor = new FolioDescriptor();
        // The Uri's path becomes the folio root. Each article directory is a child of it named
        // after the article id, e.g. root/art1 for id art1.
        final File root = new File(folioDir.getPath());
        descriptor.root = root;
        try {
            XmlPullParser parser = createParser(stream);
            // Moves past the XML prolog to the first start tag, which requireStart then insists is
            // folio.
            parser.nextTag();
            requireStart(parser, "folio");
            // Relative Uri attributes of the root element resolve against the folio root, not
            // against an article directory.
            setFields(descriptor, parser, root);
            // Only id is required. A missing formatVersion becomes a fresh Version and a missing
            // targetViewerVersion becomes the shared default, so both fields are non-null from
            // here on.
            if (descriptor.id == null) {
                throw new FolioReaderException("The folio manifest has no id");
            }
            if (descriptor.formatVersion == null) {
                descriptor.formatVersion = new Version();
            }
            if (descriptor.targetViewerVersion == null) {
                descriptor.targetViewerVersion = FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
            }
            // Loops over the children of folio until nextTag returns its end tag; any child other
            // than contentStack is skipped whole.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("contentStack".equals(parser.getName())) {
                    // The id is read before readContentStack consumes the element. The article
                    // directory is named after the id, and relative paths inside the element
                    // resolve against that directory.
                    String id = parser.getAttributeValue(null, "id");
                    if (id == null) {
                        throw new FolioReaderException("An article of folio " + descriptor.id + " has no id");
                    }
                    File articleDir = new File(root, id);
                    // Reads the whole contentStack element, nested lists included, and leaves the
                    // parser on its end tag, so the loop continues with the next sibling.
                    ContentStack stack = readContentStack(parser, articleDir);
                    ArticleDescriptor article = new ArticleDescriptor();
                    copyMetadata(stack, article);
                    // The index is the number of articles already added, so it is 0-based and
                    // follows document order: the third contentStack gets 2.
                    article.index = descriptor.articleDescriptors.size();
                    article.root = articleDir;
                    descriptor.articleDescriptors.add(article);
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            // Parser and stream failures both surface as FolioReaderException, so callers handle a
            // single checked type.
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } finally {
            // Runs on success and on every failure, so this method always closes the caller's
            // stream before returning or throwing.
            close(stream);
        }
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Read folio %s with %d articles", descriptor.id, descriptor.articleDescriptors.size());
        // Reached only after a complete parse. The factory receives the articles' metadata but no
        // tiles; tiles come later from readArticleFolioXml.
        return _folioFactory.createFolio(descriptor);
    }

    // endregion

    // region Article manifest

    /**
     * Reads an article's manifest: metadata, layout, orientations, the tiles of each orientation with their
     * overlays. A right-bound horizontal article gets its tiles in reverse order.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream stream, File articleDir, boolean isRightBinding) throws FolioReaderException {
        // Parsing finishes, and the stream is closed, before any validation or layout work starts.
        final ContentStack stack;
        try {
            XmlPullParser parser = createParser(stream);
            parser.nextTag();
            // An article manifest must have contentStack as its root element.
            requireStart(parser, "contentStack");
            stack = readContentStack(parser, articleDir);
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } finally {
            close(stream);
        }
        // Checked after parsing because readContentStack requires neither attribute.
        // targetDimensions supplies the default page sizes used below.
        if (stack.id == null || stack.targetDimensions == null) {
            throw new FolioReaderException("The article manifest in " + articleDir + " has no id or no targetDimensions");
        }

        final ArticleDescriptor result = new ArticleDescriptor();
        copyMetadata(stack, result);
        // None of its own: the article keeps the description of the folio's contentStack.
        result.description = stack.description.isEmpty() ? null : stack.description;
        result.root = articleDir;
        result.targetDimensions = stack.targetDimensions;
        result.formatVersion = stack.formatVersion;
        // Falls back to the same default as the top-level manifest when the attribute is absent.
        result.targetViewerVersion = (stack.targetViewerVersion != null) ? stack.targetViewerVersion : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
        result.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        result.enableZooming = stack.enableZooming;
        result.isTrustedContent = stack.isTrustedContent;

        // Only a horizontal layout is reversed; a vertical article in a right-bound folio keeps
        // its top-to-bottom reading order.
        final boolean reverse = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
        // Portrait pages default to narrow by wide, and landscape pages to wide by narrow. For
        // example, narrow 768 and wide 1024 give 768x1024 portrait and 1024x768 landscape pages
        // wherever a rendition has no size.
        final TargetDimension target = stack.targetDimensions;
        // An orientation exists only when its assets element was present. An empty portraitAssets
        // element still yields an orientation, with zero tiles.
        if (stack.portraitAssets != null) {
            result.portraitTiles = buildTiles(stack.portraitAssets, stack.portraitOverlays, true, stack.layout, reverse,
                    new Dimension(target.narrowDimension, target.wideDimension));
            // The page count is the tile count, one tile per contentStackAsset.
            result.portraitPages = result.portraitTiles.size();
            result.portraitLayoutPolicy = stack.layout;
            // smoothScrolling holds a SupportedOrientations value: BOTH enables it in both
            // orientations, PORTRAIT_ONLY only in portrait.
            result.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                    || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        }
        if (stack.landscapeAssets != null) {
            result.landscapeTiles = buildTiles(stack.landscapeAssets, stack.landscapeOverlays, false, stack.layout, reverse,
                    new Dimension(target.wideDimension, target.narrowDimension));
            result.landscapePages = result.landscapeTiles.size();
            result.landscapeLayoutPolicy = stack.layout;
            // Mirrors the portrait case: BOTH or LANDSCAPE_ONLY turns smooth scrolling on for
            // landscape.
            result.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                    || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        }
        // Orientations follow from which asset lists exist, not from an attribute. Both lists give
        // BOTH, one list gives its ONLY value, and none gives NONE.
        if (stack.portraitAssets != null) {
            result.orientations = (stack.landscapeAssets != null) ? SupportedOrientations.BOTH : SupportedOrientations.PORTRAIT_ONLY;
        } else {
            result.orientations = (stack.landscapeAssets != null) ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE;
        }
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Read article %s (%s, %s)", result.id, stack.layout, result.orientations);
        return result;
    }

    /**
     * The metadata both manifests carry for an article.
     */
    private static void copyMetadata(ContentStack stack, ArticleDescriptor article) {
        // Shared by both readers, so a folio entry and the article's own manifest produce the same
        // metadata fields. The tag and intent lists and the metadata map are assigned by
        // reference, so the descriptor and the ContentStack share them.
        article.id = stack.id;
        article.title = stack.title;
        article.description = stack.description;
        article.author = stack.author;
        article.kicker = stack.kicker;
        // An empty section is treated like a missing one and stored as null.
        article.section = (stack.section == null || stack.section.isEmpty()) ? null : stack.section;
        article.hasPhoto = stack.hasPhoto;
        article.hasVideo = stack.hasVideo;
        article.hasAudio = stack.hasAudio;
        article.hasSlideshow = stack.hasSlideshow;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.lastUpdated = stack.lastUpdated;
        article.tags = stack.tags;
        article.intents = stack.intents;
        article.otherMetadata = stack.otherMetadata;
        // A path, as Article.getTocThumbnail reads it.
        article.tocThumbnail = (stack.toc == null) ? null : "file".equals(stack.toc.getScheme()) ? stack.toc.getPath() : stack.toc.toString();
    }

    /**
     * Reads a <code>contentStack</code> element, positioned on its start tag, up to its end tag.
     */
    private ContentStack readContentStack(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        // Attributes are set first, then child elements are read; the loop ends when nextTag
        // returns the contentStack end tag.
        final ContentStack stack = new ContentStack();
        // Relative Uri attributes such as toc resolve under the article directory.
        setFields(stack, parser, articleDir);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            if ("tags".equals(name)) {
                // Tags and intents are appended to lists the ContentStack already holds, so
                // repeated tags elements accumulate.
                readTextList(parser, stack.tags);
            } else if ("intents".equals(name)) {
                readTextList(parser, stack.intents);
            } else if ("otherMetadata".equals(name)) {
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    // Each entry element is one key-value pair. The loop relies on
                    // readXmlTextNoFail leaving the parser at the entry's end tag, as readTextList
                    // does for its items.
                    String key = parser.getAttributeValue(null, "key");
                    stack.otherMetadata.put(key, readXmlTextNoFail(parser));
                }
            } else if ("portraitAssets".equals(name)) {
                // A second portraitAssets element replaces the earlier list rather than adding to
                // it.
                stack.portraitAssets = readContentStackAssets(parser, articleDir);
            } else if ("landscapeAssets".equals(name)) {
                stack.landscapeAssets = readContentStackAssets(parser, articleDir);
            } else if ("overlays".equals(name)) {
                // Each overlays element starts both orientation lists afresh. An overlay with both
                // bounds goes into both lists as the same object; readOverlay rejects an overlay
                // with neither.
                stack.portraitOverlays = new ArrayList<Overlay>();
                stack.landscapeOverlays = new ArrayList<Overlay>();
                for (Overlay overlay : readOverlays(parser, articleDir)) {
                    if (overlay.portraitBounds != null) {
                        stack.portraitOverlays.add(overlay);
                    }
                    if (overlay.landscapeBounds != null) {
                        stack.landscapeOverlays.add(overlay);
                    }
                }
            } else {
                skipTag(parser);
            }
        }
        return stack;
    }

    /**
     * Collects the text of every child element in order, whatever the children are named; used for
     * tags and intents.
     */
    private static void readTextList(XmlPullParser parser, List<String> list) throws XmlPullParserException, IOException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            list.add(readXmlTextNoFail(parser));
        }
    }

    /**
     * Reads the pages of one orientation in document order, one per contentStackAsset element;
     * other children are skipped.
     */
    private List<ContentStackAsset> readContentStackAssets(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        final List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!"contentStackAsset".equals(parser.getName())) {
                skipTag(parser);
                continue;
            }
            final ContentStackAsset asset = new ContentStackAsset();
            // Each child of contentStackAsset is one rendition. It is validated before its name is
            // checked, so even an unrecognised child must carry a source and a type.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                final AssetRendition rendition = new AssetRendition();
                setFields(rendition, parser, articleDir);
                if (rendition.source == null || rendition.type == null) {
                    throw new FolioReaderException("An asset rendition needs a source and a type");
                }
                // content, thumbnail and scrubber fill their slots. A repeated name overwrites the
                // earlier rendition, and other names are dropped after validation.
                if ("content".equals(name)) {
                    asset.content = rendition;
                } else if ("thumbnail".equals(name)) {
                    asset.thumbnail = rendition;
                } else if ("scrubber".equals(name)) {
                    asset.scrubber = rendition;
                }
                // A rendition is described entirely by its attributes, so the rest of the element,
                // up to its end tag, is skipped.
                skipTag(parser);
            }
            // A page without a content rendition is an error, which lets buildTiles read content
            // without a null check.
            if (asset.content == null) {
                throw new FolioReaderException("A page of the article in " + articleDir + " has no content");
            }
            assets.add(asset);
        }
        return assets;
    }

    // endregion

    // region Tiles

    /**
     * Lays the pages out (down for vertical, right for horizontal, reversed when asked) and puts each overlay into
     * every tile its bounds cross. Reversing moves each overlay with the page its left edge lies on.
     */
    private static List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean portrait,
                                         LayoutType layout, boolean reverse, Dimension defaultSize) {
        // Any layout other than HORIZONTAL, including null, stacks pages downward.
        final boolean vertical = layout != LayoutType.HORIZONTAL;
        final int count = assets.size();

        // Page rectangles in reading order, and PDF page numbers: the n-th use of a PDF file is its page n.
        final Rect[] authored = new Rect[count];
        final int[] pageIndex = new int[count];
        final Map<Uri, Integer> pdfPages = new HashMap<Uri, Integer>();
        // position is the running offset along the stacking axis. With vertical pages 1024 high,
        // the pages start at 0, 1024 and 2048.
        int position = 0;
        for (int i = 0; i < count; i++) {
            final AssetRendition content = assets.get(i).content;
            // A rendition without a size takes the orientation's default page size.
            final Dimension size = (content.size != null) ? content.size : defaultSize;
            authored[i] = vertical ? new Rect(0, position, size.width, position + size.height)
                    : new Rect(position, 0, position + size.width, size.height);
            position += vertical ? size.height : size.width;
            // Counts uses per PDF source: pages A.pdf, A.pdf, B.pdf, A.pdf get page indices 0, 1,
            // 0, 2, because each later use of a file stands for its next page. Non-PDF pages keep
            // the array's initial 0.
            if (content.type == AssetType.PDF) {
                final Integer used = pdfPages.get(content.source);
                pageIndex[i] = (used == null) ? 0 : used;
                pdfPages.put(content.source, pageIndex[i] + 1);
            }
        }

        final List<Tile> tiles = new ArrayList<Tile>(count);
        final Rect[] placed = new Rect[count];
        // The second pass lays the pages out again in display order, which differs from reading
        // order only when reversing.
        position = 0;
        for (int t = 0; t < count; t++) {
            // t is the display position and i the reading-order page shown there: with three pages
            // reversed, t = 0, 1, 2 shows pages 2, 1, 0.
            final int i = reverse ? count - 1 - t : t;
            final ContentStackAsset asset = assets.get(i);
            // Copies the authored rectangle so only its size is reused. offsetTo moves the copy to
            // its display position, while authored keeps the reading-order coordinates in which
            // overlays are expressed.
            placed[i] = new Rect(authored[i]);
            if (vertical) {
                placed[i].offsetTo(0, position);
                position += placed[i].height();
            } else {
                placed[i].offsetTo(position, 0);
                position += placed[i].width();
            }
            // Tile numbers follow display order, and all renditions of a page share its PDF page
            // index.
            tiles.add(new Tile(t, toAsset(asset.content, pageIndex[i]), placed[i],
                    toAsset(asset.thumbnail, pageIndex[i]), toAsset(asset.scrubber, pageIndex[i])));
        }

        // overlays is null when the manifest had no overlays element.
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                // These lists hold only overlays that have bounds in this orientation, so bounds
                // is non-null. It is the overlay's own Rect, so shifting it when reversing changes
                // the overlay itself.
                final Rect bounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
                // Finds the last page whose authored left edge is at or before the overlay's left
                // edge, then shifts the overlay by the distance that page moved. Example: three
                // 1024-wide pages authored at 0, 1024 and 2048 are placed at 2048, 1024 and 0. An
                // overlay at left 100 lies on page 0 and moves by 2048 to 2148; one at 1100 lies
                // on page 1 and stays put.
                if (reverse && count > 0) {
                    int page = 0;
                    while (page + 1 < count && authored[page + 1].left <= bounds.left) {
                        page++;
                    }
                    bounds.offset(placed[page].left - authored[page].left, 0);
                }
                // Rect.intersects needs a strictly overlapping area, so an overlay that only
                // touches a tile's edge is not added to that tile. One that spans two pages is
                // added to both.
                for (Tile tile : tiles) {
                    if (Rect.intersects(tile.bounds, bounds)) {
                        tile.overlays.add(overlay);
                    }
                }
            }
        }
        return tiles;
    }

    /**
     * A missing thumbnail or scrubber rendition yields a null asset on the tile.
     */
    private static Asset toAsset(AssetRendition rendition, int pageIndex) {
        if (rendition == null) {
            return null;
        }
        return toAsset(rendition.type, rendition.source, rendition.size, pageIndex);
    }

    /**
     * PDF and HTML get their own classes, and any other AssetType becomes a RasterAsset; only
     * PdfAsset keeps the page index.
     */
    private static Asset toAsset(AssetType type, Uri uri, Dimension size, int pageIndex) {
        switch (type) {
            case PDF:
                return new PdfAsset(uri, pageIndex, size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    // endregion

    // region Overlays

    /**
     * Reads an <code>overlays</code> list up to its end tag; each entry may turn into several model overlays (a
     * slideshow) or none (an application overlay).
     */
    private List<Overlay> readOverlays(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        // Children other than overlay are skipped. Results are flattened in document order, with a
        // slideshow contributing its multi-state overlay followed by its buttons.
        final List<Overlay> overlays = new ArrayList<Overlay>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("overlay".equals(parser.getName())) {
                overlays.addAll(readOverlay(parser, articleDir));
            } else {
                skipTag(parser);
            }
        }
        return overlays;
    }

    private List<Overlay> readOverlay(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        // The id is checked before anything else, so every later error message can name the
        // overlay.
        final String id = parser.getAttributeValue(null, "id");
        if (id == null) {
            throw new FolioReaderException("An overlay in " + articleDir + " has no id");
        }
        final OverlayType type;
        try {
            // An IllegalArgumentException from OverlayType.fromString is rethrown as a
            // FolioReaderException with the overlay id added.
            type = OverlayType.fromString(parser.getAttributeValue(null, "type"));
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException("Overlay " + id + ": " + e.getMessage());
        }

        final Overlay overlay;
        // container and scrollable frame share one intermediate class; convertContainer later
        // chooses the final class from the type and the overlay's events.
        switch (type) {
            case AD: overlay = new AdOverlay(id); break;
            case AUDIO: overlay = new AudioOverlay(id); break;
            case BUTTON: overlay = new ButtonOverlay(id); break;
            case HYPERLINK: overlay = new HyperlinkOverlay(id); break;
            case IMAGE: overlay = new ImageOverlay(id); break;
            case IMAGE_PAN: overlay = new ImagePanOverlay(id); break;
            case IMAGE_SEQUENCE: overlay = new ImageSequenceOverlay(id); break;
            case PANORAMA: overlay = new PanoramaOverlay(id); break;
            case VIDEO: overlay = new VideoOverlay(id); break;
            case WEBVIEW: overlay = new WebviewOverlay(id); break;
            case SLIDESHOW: overlay = new SlideshowOverlay(id); break;
            case CONTAINER:
            case SCROLLABLE_FRAME: overlay = new ContainerOverlay(id); break;
            default: overlay = null; break;
        }
        // A type with no case above has its element skipped whole: it contributes nothing, and its
        // children are never parsed.
        if (overlay == null) {
            // No class stands for this type (application): its element is passed over.
            DpsLog.w(DpsLogCategory.OVERLAYS, "Skipping overlay %s of type %s", id, type);
            skipTag(parser);
            return Collections.emptyList();
        }
        // Attributes are set before any child is read, so bindings and other children are added to
        // an object whose fields are already in place.
        setFields(overlay, parser, articleDir);

        // Assets are only collected during the loop and assigned afterwards, because their target
        // fields depend on the overlay's class and on each asset's tag.
        final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            // Bounds may come in either order; a repeated bounds element replaces the earlier
            // rectangle.
            if ("portraitBounds".equals(name)) {
                overlay.portraitBounds = readRect(parser);
            } else if ("landscapeBounds".equals(name)) {
                overlay.landscapeBounds = readRect(parser);
            } else if ("overlayAsset".equals(name)) {
                final OverlayAsset asset = new OverlayAsset();
                setFields(asset, parser, articleDir);
                // The landscape attribute is copied into isLandscape explicitly, because setFields
                // only fills fields whose names equal attribute names.
                asset.isLandscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
                if (asset.source == null) {
                    throw new FolioReaderException("An asset of overlay " + id + " has no source");
                }
                assets.add(asset);
                // overlayAsset is described by its attributes alone, so the rest of the element is
                // skipped.
                skipTag(parser);
            } else if ("onEventOverlayBinding".equals(name) && overlay instanceof BindableOverlay) {
                ((BindableOverlay) overlay).bindings.add(readEventBinding(parser, articleDir));
            } else if ("matchOverlayBinding".equals(name) && overlay instanceof BindableOverlay) {
                // All of a match binding's settings come from its attributes, through setFields.
                final MatchOverlayBinding binding = new MatchOverlayBinding();
                setFields(binding, parser, articleDir);
                ((BindableOverlay) overlay).bindings.add(binding);
                skipTag(parser);
            } else if ("portraitInitialViewport".equals(name) && overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).portraitInitialViewport = readRect(parser);
            } else if ("landscapeInitialViewport".equals(name) && overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).landscapeInitialViewport = readRect(parser);
            } else if (overlay instanceof ContainerOverlay) {
                // Reached for every child of a container that the branches above did not take, so
                // the slideshow branch and the final skip below never see a container's children.
                readContainerChild((ContainerOverlay) overlay, parser, articleDir);
            } else if (overlay instanceof SlideshowOverlay && ("portraitLayout".equals(name) || "landscapeLayout".equals(name))) {
                // portraitLayout and landscapeLayout share one reader; the element name decides
                // which field receives the result.
                final SlideshowOverlay.Layout layout = readSlideshowLayout(parser);
                if ("portraitLayout".equals(name)) {
                    ((SlideshowOverlay) overlay).portraitLayout = layout;
                } else {
                    ((SlideshowOverlay) overlay).landscapeLayout = layout;
                }
            } else {
                // Unknown children are skipped, as are known ones on an overlay class that does
                // not use them.
                skipTag(parser);
            }
        }
        // An overlay needs bounds in at least one orientation; with only one set, it exists only
        // in that orientation.
        if (overlay.portraitBounds == null && overlay.landscapeBounds == null) {
            throw new FolioReaderException("Overlay " + id + " has no bounds");
        }

        // A slideshow takes its assets by id rather than through assignAssets, and it may become
        // several overlays.
        if (overlay instanceof SlideshowOverlay) {
            return convertSlideshow((SlideshowOverlay) overlay, assets, articleDir);
        }
        // For a container, assignAssets runs on the intermediate object, and convertContainer then
        // copies over only the fields it names.
        assignAssets(overlay, assets, articleDir);
        if (overlay instanceof ContainerOverlay) {
            return Collections.singletonList(convertContainer((ContainerOverlay) overlay, type));
        }
        return Collections.singletonList(overlay);
    }

    private void readContainerChild(ContainerOverlay container, XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        final String name = parser.getName();
        // overlayEvent elements collect in order; convertContainer later reads their type, handler
        // and reverseDirection.
        if ("overlayEvent".equals(name)) {
            final OverlayEvent event = new OverlayEvent();
            setFields(event, parser, articleDir);
            container.overlayEvents.add(event);
            skipTag(parser);
        } else if ("overlayState".equals(name)) {
            // The overlays attribute lists member ids separated by whitespace: " a  b a " gives
            // the set {a, b}, keeping order and dropping duplicates. A missing or blank list gives
            // a state with no members.
            final String stateId = parser.getAttributeValue(null, "id");
            final String members = parser.getAttributeValue(null, "overlays");
            final Set<String> ids = new LinkedHashSet<String>();
            if (members != null && !members.trim().isEmpty()) {
                Collections.addAll(ids, members.trim().split("\\s+"));
            }
            // States are keyed by id, so a repeated state id replaces the earlier member set.
            container.overlayStates.put(stateId, ids);
            skipTag(parser);
        } else if ("overlays".equals(name)) {
            // Children are read with the same readers as top-level overlays, so containers can
            // nest. Child bounds stay relative to this container, and each child goes into the
            // orientations it has bounds for.
            for (Overlay child : readOverlays(parser, articleDir)) {
                if (child.portraitBounds != null) {
                    container.portraitChildren.add(child);
                }
                if (child.landscapeBounds != null) {
                    container.landscapeChildren.add(child);
                }
            }
        } else {
            skipTag(parser);
        }
    }

    private static SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser parser) throws XmlPullParserException, IOException, FolioReaderException {
        final SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        // buttons starts as an empty list, so convertSlideshow can iterate it even when the layout
        // has no button elements.
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("displayBounds".equals(parser.getName())) {
                layout.displayBounds = readRect(parser);
            } else if ("button".equals(parser.getName())) {
                final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                // The ids name slideshow images by their overlayAsset id: targetId is the state
                // the button selects, and defaultId and selectedId are its two faces.
                button.targetId = parser.getAttributeValue(null, "targetId");
                button.defaultId = parser.getAttributeValue(null, "defaultId");
                button.selectedId = parser.getAttributeValue(null, "selectedId");
                button.stopEnabled = convertToBoolean(parser.getAttributeValue(null, "stopEnabled"));
                // bounds is the only child read for a button; without one, the button's bounds
                // stay null.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("bounds".equals(parser.getName())) {
                        button.bounds = readRect(parser);
                    } else {
                        skipTag(parser);
                    }
                }
                layout.buttons.add(button);
            } else {
                skipTag(parser);
            }
        }
        return layout;
    }

    /**
     * Puts the overlay's assets into the fields of its class, by tag and orientation.
     */
    private static void assignAssets(Overlay overlay, List<OverlayAsset> assets, File articleDir) throws FolioReaderException {
        // Runs once per collected asset, in document order, placing each by overlay class, tag and
        // orientation; an asset on a class not listed below is dropped.
        for (OverlayAsset oa : assets) {
            final boolean land = oa.isLandscape;
            // A missing tag counts as asset, which lands in each class's default slot: the main
            // image, the normal button face, the play state or the up state.
            final String tag = (oa.tag != null) ? oa.tag : "asset";
            // The source is resolved against the article directory, with PDF page index 0; a
            // source with a scheme passes through unchanged.
            final Asset asset = toAsset(oa.type, resolve(oa.source, articleDir), oa.size, 0);
            if (overlay instanceof ImageOverlay) {
                final ImageOverlay image = (ImageOverlay) overlay;
                if ("pdfThumbnail".equals(tag)) {
                    // Single-valued slots: a second asset with the same tag and orientation
                    // replaces the first.
                    if (land) image.landscapePdfThumbnail = asset; else image.portraitPdfThumbnail = asset;
                } else {
                    if (land) image.landscapeAsset = asset; else image.portraitAsset = asset;
                }
            } else if (overlay instanceof ImagePanOverlay) {
                if (land) ((ImagePanOverlay) overlay).landscapeAsset = asset; else ((ImagePanOverlay) overlay).portraitAsset = asset;
            } else if (overlay instanceof ImageSequenceOverlay) {
                final ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
                if (land) {
                    // add creates a list slot on first use, so a sequence keeps every frame in
                    // document order.
                    sequence.landscapeAssets = add(sequence.landscapeAssets, asset);
                } else {
                    sequence.portraitAssets = add(sequence.portraitAssets, asset);
                }
            } else if (overlay instanceof ButtonOverlay) {
                final ButtonOverlay button = (ButtonOverlay) overlay;
                if ("selected".equals(tag)) {
                    if (land) button.landscapeSelectedAsset = asset; else button.portraitSelectedAsset = asset;
                } else if ("down".equals(tag)) {
                    if (land) button.landscapeDownAsset = asset; else button.portraitDownAsset = asset;
                } else if ("disabled".equals(tag)) {
                    if (land) button.landscapeDisabledAsset = asset; else button.portraitDisabledAsset = asset;
                } else {
                    if (land) button.landscapeNormalAsset = asset; else button.portraitNormalAsset = asset;
                }
            } else if (overlay instanceof AudioOverlay) {
                final AudioOverlay audio = (AudioOverlay) overlay;
                if ("pause".equals(tag)) {
                    if (land) audio.landscapePauseAssets = add(audio.landscapePauseAssets, asset);
                    else audio.portraitPauseAssets = add(audio.portraitPauseAssets, asset);
                } else {
                    if (land) audio.landscapePlayAssets = add(audio.landscapePlayAssets, asset);
                    else audio.portraitPlayAssets = add(audio.portraitPlayAssets, asset);
                }
            } else if (overlay instanceof HyperlinkOverlay) {
                // Hyperlinks keep only the URI of the built asset, not the asset itself.
                if ("downState".equals(tag)) {
                    ((HyperlinkOverlay) overlay).downStateAssetUri = asset.uri;
                } else {
                    ((HyperlinkOverlay) overlay).upStateAssetUri = asset.uri;
                }
            } else if (overlay instanceof PanoramaOverlay) {
                // Panorama faces fill the first empty slot of a fixed-size array, so assets map to
                // faces in document order, and assets beyond the array's length are ignored.
                final Asset[] faces = land ? ((PanoramaOverlay) overlay).landscapeAssets : ((PanoramaOverlay) overlay).portraitAssets;
                for (int i = 0; i < faces.length; i++) {
                    if (faces[i] == null) {
                        faces[i] = asset;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the list to store back into the field, creating it when the field was still null.
     */
    private static List<Asset> add(List<Asset> list, Asset asset) {
        final List<Asset> result = (list != null) ? list : new ArrayList<Asset>();
        result.add(asset);
        return result;
    }

    /**
     * A container becomes a scrollable frame when it scrolls, otherwise a multi-state overlay with one state per
     * <code>overlayState</code>.
     */
    private static Overlay convertContainer(ContainerOverlay container, OverlayType type) {
        // Scroll events set the scroll axes, and change-state events set the swipe behaviour. A
        // vertical swipe event counts for the vertical axis; any other event type counts for the
        // horizontal one.
        boolean scrollsVertically = false;
        boolean scrollsHorizontally = false;
        MultiStateOverlay.SwipeBehavior swipe = MultiStateOverlay.SwipeBehavior.NONE;
        for (OverlayEvent event : container.overlayEvents) {
            final boolean vertical = event.type == OverlayEvent.Type.VERTICAL_SWIPE;
            if (event.handler == OverlayEvent.Handler.SCROLL) {
                scrollsVertically |= vertical;
                scrollsHorizontally |= !vertical;
            } else if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                if (vertical) {
                    // When there are several change-state events, the last one decides the swipe
                    // behaviour.
                    swipe = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                } else {
                    swipe = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
            }
        }

        // A frame is chosen when the type says so or when any event scrolls; a scrollable frame
        // with no scroll events ends up with both axes off.
        if (type == OverlayType.SCROLLABLE_FRAME || scrollsVertically || scrollsHorizontally) {
            final ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            copyOverlay(container, frame);
            frame.bindings.addAll(container.bindings);
            frame.showScrollIndicators = container.showScrollIndicators;
            frame.allowVerticalScroll = scrollsVertically;
            frame.allowHorizontalScroll = scrollsHorizontally;
            frame.portraitChildren.addAll(container.portraitChildren);
            frame.landscapeChildren.addAll(container.landscapeChildren);
            // The scrollable area and chunk grid are built only for orientations in which the
            // frame has bounds, from that orientation's children.
            if (frame.portraitBounds != null) {
                frame.portraitScrollableBounds = union(container.portraitChildren, true, frame.portraitBounds);
                frame.portraitOverlayChunkGrid = chunkGrid(container.portraitChildren, true, frame.portraitBounds, frame.portraitScrollableBounds);
            }
            if (frame.landscapeBounds != null) {
                frame.landscapeScrollableBounds = union(container.landscapeChildren, false, frame.landscapeBounds);
                frame.landscapeOverlayChunkGrid = chunkGrid(container.landscapeChildren, false, frame.landscapeBounds, frame.landscapeScrollableBounds);
            }
            return frame;
        }

        // The multi-state overlay keeps the container's id, so actions that target the container
        // by id reach it.
        final MultiStateOverlay mso = new MultiStateOverlay(container.id);
        copyOverlay(container, mso);
        mso.bindings.addAll(container.bindings);
        mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
        mso.circularViewEnabled = container.circularViewEnabled;
        mso.stateTransitionDuration = container.stateTransitionDuration;
        mso.swipeBehavior = swipe;
        // One state per overlayState entry. Per orientation, a state's children are those of the
        // container's children whose ids are in its member set, in the container's child order;
        // ids that name no child are ignored.
        for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
            final MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), mso);
            for (Overlay child : container.portraitChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.portraitChildren.add(child);
                }
            }
            for (Overlay child : container.landscapeChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.landscapeChildren.add(child);
                }
            }
            mso.states.put(state.id, state);
        }
        // A named default state that does not exist counts as none. In that case the first state
        // in mso.states iteration order is used, and with no states defaultState stays null.
        mso.defaultState = (container.defaultState != null) ? mso.states.get(container.defaultState) : null;
        if (mso.defaultState == null && !mso.states.isEmpty()) {
            mso.defaultState = mso.states.values().iterator().next();
        }
        return mso;
    }

    /**
     * The area the children of a frame cover, from its origin; at least the frame's own size.
     */
    private static Rect union(List<Overlay> children, boolean portrait, Rect frame) {
        // Child bounds are relative to the frame. Example: a 300x200 frame with children at
        // (0,0,300,150) and (0,150,300,650) gives (0,0,300,650), so the content extends 450 pixels
        // below the frame.
        final Rect result = new Rect(0, 0, frame.width(), frame.height());
        for (Overlay child : children) {
            result.union(portrait ? child.portraitBounds : child.landscapeBounds);
        }
        return result;
    }

    /**
     * The children of a frame by chunk of the frame's size, [row][column]; a child crossing chunks is in each.
     */
    private static Overlay[][][] chunkGrid(List<Overlay> children, boolean portrait, Rect frame, Rect scrollable) {
        // Both sides are at least 1, so the divisions below cannot divide by zero for an empty
        // frame.
        final int width = Math.max(1, frame.width());
        final int height = Math.max(1, frame.height());
        // Ceiling division. Continuing the example, 300-wide chunks over right 300 give
        // (300+299)/300 = 1 column, and 200-high chunks over bottom 650 give (650+199)/200 = 4
        // rows.
        final int columns = Math.max(1, (scrollable.right + width - 1) / width);
        final int rows = Math.max(1, (scrollable.bottom + height - 1) / height);
        final Overlay[][][] grid = new Overlay[rows][columns][];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Chunks tile the scrollable area from the origin. With 4 rows they span y 0-200,
                // 200-400, 400-600 and 600-800, and a child at y 150-650 is in all four.
                final Rect chunk = new Rect(column * width, row * height, (column + 1) * width, (row + 1) * height);
                final List<Overlay> inChunk = new ArrayList<Overlay>();
                for (Overlay child : children) {
                    if (Rect.intersects(chunk, portrait ? child.portraitBounds : child.landscapeBounds)) {
                        inChunk.add(child);
                    }
                }
                // Every cell holds an array, which is empty rather than null when no child falls
                // in the chunk.
                grid[row][column] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        return grid;
    }

    /**
     * A slideshow becomes a multi-state overlay with one state per image (an image overlay filling the display
     * bounds), plus a button per target state that changes the state and shows as selected while it is current.
     */
    private static List<Overlay> convertSlideshow(SlideshowOverlay slideshow, List<OverlayAsset> assets, File articleDir) throws FolioReaderException {
        // Images are keyed by overlayAsset id, per orientation and in document order; a repeated
        // id within one orientation keeps the last asset.
        slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
        slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
        for (OverlayAsset oa : assets) {
            final Asset asset = toAsset(oa.type, resolve(oa.source, articleDir), oa.size, 0);
            (oa.isLandscape ? slideshow.landscapeAssets : slideshow.portraitAssets).put(oa.id, asset);
        }

        // Ids of images used as button faces; they are excluded from the slide states below.
        final Set<String> buttonImages = new LinkedHashSet<String>();
        final Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
        final MultiStateOverlay mso = new MultiStateOverlay(slideshow.id);
        mso.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        // A loopCount of 0 turns wrap-around off, and any other value turns it on.
        mso.circularViewEnabled = slideshow.loopCount != 0;
        // Seconds become milliseconds, rounded: a cross-fade delay of 0.5 gives 500. Without
        // cross-fading, the transition takes 0.
        mso.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        mso.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        // Two passes, portrait then landscape. An orientation without slideshow bounds adds
        // nothing, not even buttons.
        for (int o = 0; o < 2; o++) {
            final boolean portrait = o == 0;
            final Rect bounds = portrait ? slideshow.portraitBounds : slideshow.landscapeBounds;
            final SlideshowOverlay.Layout layout = portrait ? slideshow.portraitLayout : slideshow.landscapeLayout;
            if (bounds == null) {
                continue;
            }
            // The display area is given relative to the slideshow and defaults to all of it;
            // offsetting by the slideshow's corner makes it absolute. Example: a slideshow at
            // (100,200) with display bounds (10,10,310,210) gives (110,210,410,410).
            final Rect display = new Rect((layout != null && layout.displayBounds != null) ? layout.displayBounds
                    : new Rect(0, 0, bounds.width(), bounds.height()));
            display.offset(bounds.left, bounds.top);
            if (portrait) mso.portraitBounds = display; else mso.landscapeBounds = display;
            // Without a layout, the orientation gets its display bounds but no buttons.
            if (layout == null) {
                continue;
            }
            for (SlideshowOverlay.Button b : layout.buttons) {
                buttonImages.add(b.defaultId);
                buttonImages.add(b.selectedId);
                // One button per target state across both orientations: the landscape pass reuses
                // the button made in the portrait pass and fills in its landscape fields.
                ButtonOverlay button = buttons.get(b.targetId);
                if (button == null) {
                    button = slideshowButton(slideshow, b);
                    buttons.put(b.targetId, button);
                }
                final Map<String, Asset> images = portrait ? slideshow.portraitAssets : slideshow.landscapeAssets;
                // Button bounds are also relative to the slideshow and are moved by the same
                // corner as the display area.
                final Rect buttonBounds = new Rect(b.bounds);
                buttonBounds.offset(bounds.left, bounds.top);
                if (portrait) {
                    button.portraitBounds = buttonBounds;
                    button.portraitNormalAsset = images.get(b.defaultId);
                    button.portraitSelectedAsset = images.get(b.selectedId);
                } else {
                    button.landscapeBounds = buttonBounds;
                    button.landscapeNormalAsset = images.get(b.defaultId);
                    button.landscapeSelectedAsset = images.get(b.selectedId);
                }
            }
        }

        // Slide order is portrait ids first, then ids found only in landscape, leaving out button
        // faces. For example, portrait a, b, face and landscape b, c give a, b, c.
        final List<String> order = new ArrayList<String>();
        for (String id : slideshow.portraitAssets.keySet()) {
            if (!buttonImages.contains(id)) order.add(id);
        }
        for (String id : slideshow.landscapeAssets.keySet()) {
            if (!buttonImages.contains(id) && !order.contains(id)) order.add(id);
        }
        if (slideshow.reverseImageOrder) {
            Collections.reverse(order);
        }
        // Each state shows one image overlay per orientation, with id slideshowId-imageId. An
        // orientation lacking that image or display bounds gets no child in that state.
        for (String id : order) {
            final MultiStateOverlay.State state = new MultiStateOverlay.State(id, mso);
            addSlide(state.portraitChildren, slideshow.id + "-" + id, slideshow.portraitAssets.get(id), mso.portraitBounds, true);
            addSlide(state.landscapeChildren, slideshow.id + "-" + id, slideshow.landscapeAssets.get(id), mso.landscapeBounds, false);
            mso.states.put(id, state);
        }
        // Without defaultSelected, defaultState is left as MultiStateOverlay set it.
        if (slideshow.defaultSelected && !mso.states.isEmpty()) {
            mso.defaultState = mso.states.values().iterator().next();
        }

        // A tap moves to the next state in the forward direction, with the slideshow targeting
        // itself by its own id.
        if (slideshow.tapEnabled) {
            final OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            final NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = slideshow.id;
            tap.action = next;
            mso.bindings.add(tap);
        }
        // On entering the view: wait autoStartDelay seconds, then play through the states. Each
        // duration is converted from seconds to milliseconds, so 2.5 becomes 2500.
        if (slideshow.autoStart) {
            final SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
            final PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = slideshow.id;
            play.loopCount = slideshow.loopCount;
            play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            // Playback uses the same transition duration as manual state changes.
            play.stateTransitionDurationInMs = mso.stateTransitionDuration;
            final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            group.actions = new ArrayList<BaseOverlayAction>();
            group.actions.add(sleep);
            group.actions.add(play);
            final OnEventOverlayBinding enter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            enter.action = group;
            mso.bindings.add(enter);
        }

        // The multi-state overlay comes first, then the buttons in the order their target ids were
        // first met.
        final List<Overlay> result = new ArrayList<Overlay>();
        result.add(mso);
        result.addAll(buttons.values());
        return result;
    }

    /**
     * Skips an orientation where the image or the display area is missing. The child's bounds are
     * relative to the multi-state overlay, so they start at 0,0 with the display area's size.
     */
    private static void addSlide(List<Overlay> children, String id, Asset asset, Rect display, boolean portrait) {
        if (asset == null || display == null) {
            return;
        }
        final ImageOverlay image = new ImageOverlay(id);
        final Rect bounds = new Rect(0, 0, display.width(), display.height());
        if (portrait) {
            image.portraitBounds = bounds;
            image.portraitAsset = asset;
        } else {
            image.landscapeBounds = bounds;
            image.landscapeAsset = asset;
        }
        children.add(image);
    }

    private static ButtonOverlay slideshowButton(SlideshowOverlay slideshow, SlideshowOverlay.Button b) {
        // The id joins the slideshow and the target state: slideshow show with target s2 gives
        // show-s2-button.
        final ButtonOverlay button = new ButtonOverlay(slideshow.id + "-" + b.targetId + "-button");
        final ChangeStateOverlayAction change = new ChangeStateOverlayAction();
        change.target = slideshow.id;
        change.state = b.targetId;
        final OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        // With stopEnabled, a click stops the slideshow and then changes its state, as one
        // sequence.
        if (b.stopEnabled) {
            final StopOverlayAction stop = new StopOverlayAction();
            stop.target = slideshow.id;
            final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            group.actions = new ArrayList<BaseOverlayAction>();
            group.actions.add(stop);
            group.actions.add(change);
            click.action = group;
        } else {
            click.action = change;
        }
        button.bindings.add(click);

        // Keeps the button's selected attribute in step with the slideshow: true while the
        // slideshow's state equals the target id, false otherwise.
        final MatchOverlayBinding match = new MatchOverlayBinding();
        match.target = slideshow.id;
        match.attributeToMatch = "state";
        match.valueToMatch = b.targetId;
        match.attributeToSet = "selected";
        match.valueToSetIfMatch = "true";
        match.valueToSetIfNoMatch = "false";
        button.bindings.add(match);
        return button;
    }

    private static void copyOverlay(Overlay from, Overlay to) {
        // Copies only the fields every overlay has; the bounds Rects are shared by reference, not
        // duplicated.
        to.portraitBounds = from.portraitBounds;
        to.landscapeBounds = from.landscapeBounds;
        to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
    }

    // endregion

    // region Bindings and actions

    private OnEventOverlayBinding readEventBinding(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        final OnEventOverlayBinding binding;
        try {
            // An IllegalArgumentException from the binding type lookup becomes a
            // FolioReaderException.
            binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "type")));
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        }
        binding.target = parser.getAttributeValue(null, "target");
        // Every child element is read as an action; each one replaces the previous, so the binding
        // keeps the last.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            binding.action = readAction(parser, articleDir);
        }
        // A binding with no child element has nothing to run and is rejected.
        if (binding.action == null) {
            throw new FolioReaderException("A " + binding.type + " binding has no action");
        }
        return binding;
    }

    private BaseOverlayAction readAction(XmlPullParser parser, File articleDir) throws XmlPullParserException, IOException, FolioReaderException {
        final String name = parser.getName();
        final Class<? extends BaseOverlayAction> actionClass = ACTIONS.get(name);
        // An unknown element name is an error here, unlike elsewhere in the reader, where unknown
        // elements are skipped.
        if (actionClass == null) {
            throw new FolioReaderException("Unknown overlay action " + name);
        }
        final BaseOverlayAction action;
        try {
            // Three action classes need constructor arguments taken from attributes; all others
            // are created empty and filled by setFields.
            if (actionClass == OverlayActionGroup.class) {
                action = new OverlayActionGroup(OverlayActionGroup.Type.fromString(parser.getAttributeValue(null, "type")));
            } else if (actionClass == NextStateOverlayAction.class) {
                action = new NextStateOverlayAction(convertToBoolean(parser.getAttributeValue(null, "isForwardDirection"), true));
            } else if (actionClass == OpenLinkAction.class) {
                final String uri = parser.getAttributeValue(null, "uri");
                if (uri == null) {
                    throw new FolioReaderException("A link action has no uri");
                }
                // The uri is parsed as written, without resolving against the article directory.
                // setFields runs afterwards, so attributes matching public fields override what
                // the constructor set.
                action = new OpenLinkAction(Uri.parse(uri), false, false);
            } else {
                action = actionClass.getDeclaredConstructor().newInstance();
            }
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } catch (ReflectiveOperationException e) {
            throw new FolioReaderException(e);
        }
        // Fills target, loopCount and the class's other public fields from attributes after
        // construction.
        setFields(action, parser, articleDir);
        // A group reads every child element as a nested action, recursively, until its end tag.
        // For any other action, the rest of its element is skipped.
        if (action instanceof OverlayActionGroup) {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            group.actions = new ArrayList<BaseOverlayAction>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                group.actions.add(readAction(parser, articleDir));
            }
        } else {
            skipTag(parser);
        }
        return action;
    }

    // endregion

    // region Values

    /**
     * Sets each public, non-final field of the object named by an attribute of the current tag, converted from
     * text by the field's type. Attributes without such a field, or of another type, are left alone.
     */
    private static void setFields(Object target, XmlPullParser parser, File baseDir) throws FolioReaderException {
        // A link keeps a value without a scheme as it is: it names a resource of the folio, not a file here.
        final File base = (target instanceof OpenLinkAction || target instanceof HyperlinkOverlay) ? null : baseDir;
        // Example: delayInMs="500" on an object with a public int delayInMs sets it to 500; an
        // attribute that names no public field is ignored.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            final String name = parser.getAttributeName(i);
            final String text = parser.getAttributeValue(i);
            final Field field;
            try {
                // getField finds public fields only, inherited ones included, so non-public fields
                // cannot be set from XML.
                field = target.getClass().getField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // Final and static fields are never written, even when they are public and named by an
            // attribute.
            if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                final Object value = convert(field.getType(), text, base);
                // A null result means the field's type has no conversion, so the field keeps its
                // current value.
                if (value != null) {
                    field.set(target, value);
                }
            } catch (IllegalArgumentException e) {
                // Conversion failures, including NumberFormatException, which is an
                // IllegalArgumentException, become a FolioReaderException naming the attribute and
                // its value.
                throw new FolioReaderException("Bad value \"" + text + "\" for " + name + ": " + e.getMessage());
            } catch (ParseException e) {
                throw new FolioReaderException("Bad date \"" + text + "\" for " + name);
            } catch (IllegalAccessException e) {
                throw new FolioReaderException(e);
            }
        }
    }

    /**
     * Converts attribute text to a field's type; null for a type attributes do not set.
     */
    private static Object convert(Class<?> type, String text, File baseDir) throws ParseException, FolioReaderException {
        // Dispatch is on the exact field type, with boxed and primitive types treated alike.
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            // Only the exact lowercase strings true and false are accepted; "True" or "1" is an
            // error.
            if (!"true".equals(text) && !"false".equals(text)) {
                throw new IllegalArgumentException("expected true or false");
            }
            return convertToBoolean(text);
        } else if (type == int.class || type == Integer.class) {
            // A leading # marks a colour: #FF0000 or #80FF0000 goes through Color.parseColor into
            // an ARGB int, and any other text is read as an integer.
            return text.startsWith("#") ? Color.parseColor(text) : convertToInt(text);
        } else if (type == long.class || type == Long.class) {
            // Long fields go through convertToLong, with 0 passed as its fallback.
            return convertToLong(text, 0);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == Date.class) {
            return parseDateString(text);
        } else if (type == Version.class) {
            return Version.fromString(text);
        } else if (type == TargetDimension.class) {
            return TargetDimension.fromString(text);
        } else if (type == Dimension.class) {
            return parseSize(text);
        } else if (type == Uri.class) {
            // Uri fields resolve against the base directory, which setFields sets to null for link
            // objects so their values are parsed unchanged.
            return resolve(text, baseDir);
        } else if (type == PointF.class) {
            // Example: "0.5, 0.25" gives PointF(0.5, 0.25), with spaces around each number
            // trimmed; any other number of commas is an error.
            final String[] xy = text.split(",");
            if (xy.length != 2) {
                throw new IllegalArgumentException("expected x,y");
            }
            return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        } else if (type.isEnum()) {
            try {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals("fromString") && method.getParameterTypes().length == 1
                            && Modifier.isStatic(method.getModifiers())) {
                        method.setAccessible(true);
                        return method.invoke(null, text);
                    }
                }
            } catch (InvocationTargetException e) {
                // Unwraps the method's exception so that an IllegalArgumentException reaches
                // setFields and is reported as a bad value.
                throw (e.getCause() instanceof RuntimeException) ? (RuntimeException) e.getCause() : new IllegalArgumentException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new FolioReaderException(e);
            }
        }
        return null;
    }

    /**
     * "WxH", width first (unlike TargetDimension, which puts the larger side first).
     */
    private static Dimension parseSize(String text) {
        // Example: "1024x768" gives width 1024 and height 768. "1024X768" and "1024" are rejected,
        // as is a negative side, while 0x0 is accepted.
        final String[] sides = text.split("x");
        if (sides.length != 2) {
            throw new IllegalArgumentException("expected WxH");
        }
        final int width = Integer.parseInt(sides[0]);
        final int height = Integer.parseInt(sides[1]);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("negative size");
        }
        return new Dimension(width, height);
    }

    /**
     * A value with a scheme (or without a base directory) as it is; otherwise a file under the base directory, as a
     * file:// URI.
     */
    private static Uri resolve(String text, File baseDir) {
        if (baseDir == null || text.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return Uri.parse(text);
        }
        return Uri.fromFile(new File(baseDir, text));
    }

    private static Rect readRect(XmlPullParser parser) throws XmlPullParserException, IOException, FolioReaderException {
        final String x = parser.getAttributeValue(null, "x");
        final String y = parser.getAttributeValue(null, "y");
        final String width = parser.getAttributeValue(null, "width");
        final String height = parser.getAttributeValue(null, "height");
        // Width and height must be present. The rectangle is built from the corner plus the sizes,
        // so x=10 y=20 width=100 height=50 gives Rect(10, 20, 110, 70).
        if (width == null || height == null) {
            throw new FolioReaderException("A rectangle needs a width and a height");
        }
        try {
            final int left = convertToInt(x);
            final int top = convertToInt(y);
            // The element is consumed before returning, so the caller's loop continues with the
            // next sibling.
            skipTag(parser);
            return new Rect(left, top, left + Integer.parseInt(width), top + Integer.parseInt(height));
        } catch (NumberFormatException e) {
            throw new FolioReaderException(e);
        }
    }

    private static void requireStart(XmlPullParser parser, String name) throws XmlPullParserException, FolioReaderException {
        // Called right after the first nextTag, so it checks the document's root element.
        if (parser.getEventType() != XmlPullParser.START_TAG || !name.equals(parser.getName())) {
            throw new FolioReaderException("Expected <" + name + "> but found <" + parser.getName() + ">");
        }
    }

    private static void close(InputStream stream) {
        // A close failure is swallowed, so it cannot replace an exception already leaving the
        // reader through its finally block.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing was left to read.
            }
        }
    }

    // endregion
}
