/*
 * Reads the sample library under stubs/library with the FolioXmlReader from the app graph.
 * readTopLevelFolioXml turns a folio's Folio.xml into a Folio and its articles, and
 * readArticleFolioXml turns each article's own Folio.xml into an ArticleDescriptor of tiles and
 * overlays laid out for a given binding. Tests check tile bounds, page order under right binding,
 * and overlays placed in every tile they cross. They also check the overlay classes produced, the
 * reader activity's lazy parse of a folio directory, and FolioReaderException for malformed
 * manifests. Helpers open manifests from disk, find overlays by id and walk nested overlays.
 */
package is.today.restaurants.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.ButtonOverlay;
import is.today.restaurants.foliomodel.ChangeStateOverlayAction;
import is.today.restaurants.foliomodel.HtmlAsset;
import is.today.restaurants.foliomodel.HyperlinkOverlay;
import is.today.restaurants.foliomodel.ImageOverlay;
import is.today.restaurants.foliomodel.ImagePanOverlay;
import is.today.restaurants.foliomodel.ImageSequenceOverlay;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OpenLinkAction;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.OverlayActionGroup;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.ScrollableFrameOverlay;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample library in stubs/library read through both manifests: folio metadata and articles, tiles laid out
 * down or across (reversed for right binding), overlays in every tile they cross, containers and slideshows turned
 * into the model's overlays, and bad manifests refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    /**
     * Absolute, so file URIs built from it have absolute paths that match the getAbsolutePath
     * values the assertions compare against.
     */
    private static final File LIBRARY = new File("stubs/library").getAbsoluteFile();

    private FolioXmlReader _reader;

    @Before
    public void getReader() {
        _reader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
    }

    @After
    public void release() {
        TestSupport.release();
    }

    private Folio readFolio(String id) throws Exception {
        File dir = new File(LIBRARY, id);
        // The folio's directory is given as a file URI, and article roots are expected to resolve
        // under it.
        return _reader.readTopLevelFolioXml(new FileInputStream(new File(dir, "Folio.xml")), Uri.fromFile(dir));
    }

    private static Article article(Folio folio, String id) {
        // Parts are keyed by id; a part that is not an Article fails here with ClassCastException.
        return (Article) folio.getPartsMap().get(id);
    }

    private ArticleDescriptor readArticle(Article entry, boolean isRightBinding) throws Exception {
        // Each article reads its own Folio.xml from its root; the binding is passed in so one
        // article can be read both ways.
        return _reader.readArticleFolioXml(new FileInputStream(new File(entry.getRoot(), "Folio.xml")), entry.getRoot(), isRightBinding);
    }

    /**
     * A linear search by id that throws AssertionError naming the tile index, so a missing overlay
     * fails with a message instead of a NullPointerException later.
     */
    private static Overlay find(Tile tile, String id) {
        for (Overlay overlay : tile.overlays) {
            if (overlay.id.equals(id)) {
                return overlay;
            }
        }
        throw new AssertionError("No overlay " + id + " in tile " + tile.index);
    }

    /**
     * A set, so tile contents are compared regardless of overlay order.
     */
    private static Set<String> ids(Tile tile) {
        Set<String> ids = new HashSet<String>();
        for (Overlay overlay : tile.overlays) {
            ids.add(overlay.id);
        }
        return ids;
    }

    /**
     * Recurses only into multi-state states and scrollable frames, and only through their portrait
     * children; classes nested in other overlay types are not collected.
     */
    private static void collectClasses(List<Overlay> overlays, Set<Class<?>> classes) {
        for (Overlay overlay : overlays) {
            classes.add(overlay.getClass());
            if (overlay instanceof MultiStateOverlay) {
                for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                    collectClasses(state.portraitChildren, classes);
                }
            } else if (overlay instanceof ScrollableFrameOverlay) {
                collectClasses(((ScrollableFrameOverlay) overlay).portraitChildren, classes);
            }
        }
    }

    @Test
    public void readsTheLeftBoundSampleFolio() throws Exception {
        // Reads spring-menu with left binding and checks folio metadata, article entries and one
        // article in each content form.
        Folio folio = readFolio("spring-menu");
        File root = new File(LIBRARY, "spring-menu");
        assertEquals("spring-menu", folio.getId());
        assertFalse(folio.isRightBinding());
        assertEquals(SupportedOrientations.BOTH, folio.getSupportedOrientations());
        assertEquals(new TargetDimension(1024, 768), folio.getTargetDimensions());
        assertEquals("Spring 2026", folio.getFolioNumber());
        assertEquals(root.getPath(), folio.getRoot().getPath());
        assertEquals(3, folio.getArticles().size());
        Article welcomeEntry = folio.getArticles().get(0);
        assertEquals("welcome", welcomeEntry.getId());
        // Article indexes follow manifest order from 0, so the third article has index 2.
        assertEquals(0, welcomeEntry.getIndex());
        assertEquals(2, folio.getArticles().get(2).getIndex());
        assertEquals(new File(root, "welcome").getPath(), welcomeEntry.getRoot().getPath());
        assertEquals("Welcome", welcomeEntry.getTitle());
        assertEquals(Uri.fromFile(new File(welcomeEntry.getRoot(), "toc.png")), welcomeEntry.getTocThumbnail());

        // Raster pages stacked down, in both orientations; the link crossing the page break is in both tiles.
        ArticleDescriptor welcome = readArticle(welcomeEntry, false);
        assertEquals(SupportedOrientations.BOTH, welcome.orientations);
        assertEquals(LayoutType.VERTICAL, welcome.portraitLayoutPolicy);
        assertEquals(Integer.valueOf(2), welcome.portraitPages);
        assertEquals(List.of("spring", "menu"), welcome.tags);
        assertEquals("Studio North", welcome.otherMetadata.get("photographer"));
        // Vertical stacking puts tile i at top = i × page height: a 768×1024 portrait page gives
        // tile 1 at y 1024..2048, and a 1024×768 landscape page gives y 768..1536.
        assertEquals(new Rect(0, 1024, 768, 2048), welcome.portraitTiles.get(1).bounds);
        assertEquals(new Rect(0, 768, 1024, 1536), welcome.landscapeTiles.get(1).bounds);
        Tile first = welcome.portraitTiles.get(0);
        assertTrue(first.content instanceof RasterAsset);
        assertEquals("file", first.content.uri.getScheme());
        assertEquals(new File(welcomeEntry.getRoot(), "page1.png").getAbsolutePath(), first.content.uri.getPath());
        assertEquals(new File(welcomeEntry.getRoot(), "page1_thumb.png").getAbsolutePath(), first.browseThumbnail.uri.getPath());
        // to-menu appears in tile 0 and tile 1 because its bounds cross the page break at y 1024.
        assertEquals(setOf("logo", "book", "to-menu"), ids(first));
        assertEquals(setOf("to-menu", "dishes", "dishes-dish1-button", "dishes-dish2-button", "dishes-dish3-button"), ids(welcome.portraitTiles.get(1)));
        // In landscape only logo and to-menu are placed, each in a single tile.
        assertEquals(setOf("logo"), ids(welcome.landscapeTiles.get(0)));
        assertEquals(setOf("to-menu"), ids(welcome.landscapeTiles.get(1)));
        assertEquals(Uri.parse("navto://tasting-menu"), ((HyperlinkOverlay) find(first, "to-menu")).uri);
        assertEquals(new File(welcomeEntry.getRoot(), "logo.png").getAbsolutePath(), ((ImageOverlay) find(first, "logo")).landscapeAsset.uri.getPath());
        // The button's first binding is an event binding whose action is a group, run in order:
        // switch to state dish2, then open a link with confirmation requested.
        OverlayActionGroup click = (OverlayActionGroup) ((OnEventOverlayBinding) ((ButtonOverlay) find(first, "book")).bindings.get(0)).action;
        assertEquals("dish2", ((ChangeStateOverlayAction) click.actions.get(0)).state);
        assertTrue(((OpenLinkAction) click.actions.get(1)).requestConfirmation);

        // The slideshow: one state per image at the display bounds, a button per state bound to it, autoplay.
        MultiStateOverlay dishes = (MultiStateOverlay) find(welcome.portraitTiles.get(1), "dishes");
        // Bounds are in article coordinates: y 1224 falls in tile 1, 200 below its top at 1024.
        assertEquals(new Rect(84, 1224, 684, 1624), dishes.portraitBounds);
        assertEquals(setOf("dish1", "dish2", "dish3"), dishes.states.keySet());
        // The default state is the very object stored under dish1, not an equal copy.
        assertSame(dishes.states.get("dish1"), dishes.defaultState);
        ImageOverlay slide = (ImageOverlay) dishes.states.get("dish2").portraitChildren.get(0);
        assertEquals(new File(welcomeEntry.getRoot(), "dish2.png").getAbsolutePath(), slide.portraitAsset.uri.getPath());
        // The slideshow's second binding fires on ENTERVIEW, which is how autoplay is expressed in
        // the model.
        assertEquals(OnEventOverlayBinding.Type.ENTERVIEW, ((OnEventOverlayBinding) dishes.bindings.get(1)).type);
        ButtonOverlay dot = (ButtonOverlay) find(welcome.portraitTiles.get(1), "dishes-dish2-button");
        // Each state gets a generated dot button with id <slideshow>-<state>-button; this one is
        // 40×40.
        assertEquals(new Rect(364, 1644, 404, 1684), dot.portraitBounds);
        assertEquals(new File(welcomeEntry.getRoot(), "dot_on.png").getAbsolutePath(), dot.portraitSelectedAsset.uri.getPath());
        ChangeStateOverlayAction change = (ChangeStateOverlayAction) ((OnEventOverlayBinding) dot.bindings.get(0)).action;
        assertEquals("dishes", change.target);
        assertEquals("dish2", change.state);
        // The second binding keeps the dot selected while the slideshow's state matches dish2.
        MatchOverlayBinding match = (MatchOverlayBinding) dot.bindings.get(1);
        assertEquals("selected", match.attributeToSet);
        assertEquals("dish2", match.valueToMatch);

        // A PDF page in both orientations, with audio and video; an HTML page with a web view.
        ArticleDescriptor menu = readArticle(article(folio, "tasting-menu"), false);
        assertEquals(SupportedOrientations.BOTH, menu.orientations);
        assertEquals(1, menu.landscapeTiles.size());
        Tile pdfPage = menu.portraitTiles.get(0);
        // The first tile of the PDF article shows page index 0, counting from zero.
        assertEquals(0, ((PdfAsset) pdfPage.content).pageIndex);
        AudioOverlay jingle = (AudioOverlay) find(pdfPage, "jingle");
        // Media sources resolve against the article's own root directory.
        assertTrue(jingle.uri.getPath().endsWith("tasting-menu/jingle.wav"));
        assertEquals(1, jingle.portraitPauseAssets.size());
        assertTrue(((VideoOverlay) find(pdfPage, "kitchen")).showControlsByDefault);
        ArticleDescriptor about = readArticle(article(folio, "about"), false);
        assertTrue(about.portraitTiles.get(0).content instanceof HtmlAsset);
        assertTrue(about.isPortraitSmoothscrolling && about.isLandscapeSmoothscrolling);
        assertTrue(about.isTrustedContent);
        assertTrue(((WebviewOverlay) find(about.landscapeTiles.get(0), "map")).uri.getPath().endsWith("about/map.html"));

        // Between the two sample folios, every overlay type that has a view.
        Set<Class<?>> classes = new HashSet<Class<?>>();
        // Only portrait tiles are scanned; the right-bound gallery supplies the pan, sequence and
        // scrolling-frame types, and equality means no other class appears.
        for (ArticleDescriptor article : new ArticleDescriptor[] {welcome, menu, about}) {
            for (Tile tile : article.portraitTiles) {
                collectClasses(tile.overlays, classes);
            }
        }
        for (Tile tile : readArticle(article(readFolio("harbour-guide"), "gallery"), true).portraitTiles) {
            collectClasses(tile.overlays, classes);
        }
        assertEquals(setOf(ImageOverlay.class, ButtonOverlay.class, HyperlinkOverlay.class, MultiStateOverlay.class,
                AudioOverlay.class, VideoOverlay.class, WebviewOverlay.class, ImagePanOverlay.class,
                ImageSequenceOverlay.class, ScrollableFrameOverlay.class), classes);
    }

    @Test
    public void rightBindingReversesAHorizontalArticleAndMovesItsOverlaysWithTheirPages() throws Exception {
        Folio folio = readFolio("harbour-guide");
        assertTrue(folio.isRightBinding());
        assertTrue(article(folio, "colophon").hideFromToc());
        Article entry = article(folio, "gallery");

        // Read in reading order (no reversal), page1 comes first and tile 1 starts at x 768.
        ArticleDescriptor readingOrder = readArticle(entry, false);
        assertTrue(readingOrder.portraitTiles.get(0).content.uri.getPath().endsWith("page1.png"));
        assertEquals(new Rect(768, 0, 1536, 1024), readingOrder.portraitTiles.get(1).bounds);
        assertEquals(setOf("courses"), ids(readingOrder.portraitTiles.get(0)));

        // With right binding, the horizontal article's tiles run page3, page2, page1, and tile i
        // spans x 768·i to 768·(i+1).
        ArticleDescriptor gallery = readArticle(entry, true);
        assertEquals(LayoutType.HORIZONTAL, gallery.portraitLayoutPolicy);
        List<String> pages = new ArrayList<String>();
        for (Tile tile : gallery.portraitTiles) {
            pages.add(new File(tile.content.uri.getPath()).getName());
            assertEquals(new Rect(768 * tile.index, 0, 768 * (tile.index + 1), 1024), tile.bounds);
        }
        assertEquals(List.of("page3.png", "page2.png", "page1.png"), pages);
        // Overlays move with their pages: courses, in tile 0 in reading order, is now in tile 2.
        assertEquals(setOf("lighthouse"), ids(gallery.portraitTiles.get(0)));
        assertEquals(setOf("harbour-map", "story"), ids(gallery.portraitTiles.get(1)));
        ImageSequenceOverlay lighthouse = (ImageSequenceOverlay) find(gallery.portraitTiles.get(0), "lighthouse");
        assertEquals(234, lighthouse.portraitBounds.left);
        assertEquals(4, lighthouse.portraitAssets.size());

        // The container with a swipe that changes state is a multi-state overlay; the frame scrolls its child.
        MultiStateOverlay courses = (MultiStateOverlay) find(gallery.portraitTiles.get(2), "courses");
        // Its left edge keeps its 134 offset within the page plus tile 2's start at 2 × 768 =
        // 1536.
        assertEquals(1536 + 134, courses.portraitBounds.left);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, courses.swipeBehavior);
        assertEquals(setOf("starter", "main"), courses.states.keySet());
        assertEquals("main-image", courses.states.get("main").portraitChildren.get(0).id);
        ImagePanOverlay map = (ImagePanOverlay) find(gallery.portraitTiles.get(1), "harbour-map");
        // The pan overlay starts with a 500×500 viewport at (250, 250).
        assertEquals(new Rect(250, 250, 750, 750), map.portraitInitialViewport);
        ScrollableFrameOverlay story = (ScrollableFrameOverlay) find(gallery.portraitTiles.get(1), "story");
        assertTrue(story.allowVerticalScroll);
        assertFalse(story.allowHorizontalScroll);
        assertEquals(new Rect(0, 0, 500, 900), story.portraitScrollableBounds);
        // The frame's children are split into a chunk grid of three rows, and story-text is the
        // first overlay in cell [2][0].
        assertEquals(3, story.portraitOverlayChunkGrid.length);
        assertEquals("story-text", story.portraitOverlayChunkGrid[2][0][0].id);

        // A vertical article is not reversed.
        ArticleDescriptor colophon = readArticle(article(folio, "colophon"), true);
        // A vertical article keeps its single portrait tile at the origin even with right binding;
        // only horizontal layouts are reversed.
        assertEquals(new Rect(0, 0, 768, 1024), colophon.portraitTiles.get(0).bounds);
    }

    @Test
    public void theReaderOpensAFolioDirectoryAndParsesItsArticlesInBindingOrder() throws Exception {
        // The folio_dir extra points the activity straight at a folio directory on disk.
        Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class)
                .putExtra("folio_dir", Uri.fromFile(new File(LIBRARY, "harbour-guide")));
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).create().get();
        assertFalse(activity.isFinishing());
        // The opened folio is read back from the FolioViewModel in the graph.
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
        assertEquals("harbour-guide", folio.getId());

        // The lazy parse reads every article's manifest with the folio's binding.
        SignalingMap<String, Operation<?>> operations = MainApplication.getApplication().getApplicationGraph().get(OperationManager.class).getCurrentOperations();
        // Polls the current operations every 20 ms for up to 10 s until they are empty; if the
        // deadline passes the loop just ends and the assertions below report the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!operations.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(article(folio, "colophon").isArticleManifestLoaded());
        // The gallery starting at page3 shows the lazy parse used the folio's right binding.
        assertTrue(article(folio, "gallery").getPortraitTiles().get(0).content.uri.getPath().endsWith("page3.png"));
    }

    @Test
    public void brokenManifestsRaiseFolioReaderException() {
        // Cases: an unterminated document, a folio root where an article is expected, a
        // contentStack with no id, an unknown layout, an unknown content type, an unknown overlay
        // type, and an image overlay with no bounds.
        String[] articles = {
                "<contentStack id=\"a\"><portraitAssets>",
                "<folio id=\"a\"/>",
                "<contentStack layout=\"vertical\"/>",
                "<contentStack id=\"a\" targetDimensions=\"1024x768\" layout=\"diagonal\"/>",
                "<contentStack id=\"a\" targetDimensions=\"1024x768\"><portraitAssets><contentStackAsset><content source=\"p.png\" type=\"gif\"/>"
                        + "</contentStackAsset></portraitAssets></contentStack>",
                "<contentStack id=\"a\" targetDimensions=\"1024x768\"><overlays><overlay id=\"o\" type=\"hologram\"><portraitBounds width=\"1\" height=\"1\"/>"
                        + "</overlay></overlays></contentStack>",
                "<contentStack id=\"a\" targetDimensions=\"1024x768\"><overlays><overlay id=\"o\" type=\"image\"/></overlays></contentStack>",
        };
        for (String xml : articles) {
            try {
                // Each case must throw FolioReaderException; returning normally fails the test.
                _reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes()), new File("a"), false);
                fail("Accepted " + xml);
            } catch (FolioReaderException expected) {
                // refused
            }
        }
        try {
            // A top-level manifest whose date is a month name rather than a parsable date is
            // refused too.
            _reader.readTopLevelFolioXml(new ByteArrayInputStream("<folio id=\"f\" date=\"March\"/>".getBytes()), Uri.fromFile(new File("f")));
            fail("Accepted a bad date");
        } catch (FolioReaderException expected) {
            // refused
        }
    }

    @SafeVarargs
    private static <T> Set<T> setOf(T... values) {
        // List.of rejects null elements with NullPointerException, and duplicate values collapse
        // in the set.
        return new HashSet<T>(List.of(values));
    }
}
