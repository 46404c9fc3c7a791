package is.today.restaurants.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import is.today.restaurants.InAppBrowserActivity;
import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingList;
import is.today.restaurants.utils.ExternalIntentHandler;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance navigates whichever folio was last given to setCurrentFolio. Every public
 * method that touches the folio or back stack throws until then. handleHttpUri and gotoLibrary do
 * not check, so they work before a folio is set.
 */
@Singleton
public class NavigationController {
    /**
     * Boundaries refer to tile order, not reading order. Callers swap them for right-binding
     * horizontal articles.
     */
    public enum ArticleBoundary {FIRST, LAST}

    public enum SetFolioPositionOptions {
        NONE, RESET_ARTICLE_POSITION
    }

    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Each field is volatile on its own. setCurrentFolio writes _folio before _backStackManager,
     * and the pair is not updated atomically.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController() {
    }

    /**
     * Each folio gets its own back-stack manager, and the previous one is dropped.
     */
    public void setCurrentFolio(Folio currentFolio) {
        _folio = currentFolio;
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Sets the position of a particular article in its collection of tiles. It will do nothing
     * if the article's tiles for the current orientation cannot be found.
     *
     * @param article          The article
     * @param boundary         the boundary of the article to set position to: the first tile
     *                         or the last tile in the article.
     * @param scrollPosOptions Modifiers to the default behavior when loading a scroll position.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions scrollPosOptions) {
        verifyInitialized();
        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }

        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        final List<Tile> articleTiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        if (null == articleTiles) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
        } else {
            // With an empty tile list, both boundaries give an index outside the list.
            // getOffsetForTileIndex then returns -1 and the position is left unchanged.
            final int tileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : articleTiles.size() - 1;
            final int scrollOffset = getOffsetForTileIndex(article, tileIndex);
            // A negative offset means no tile exists at that index.
            if (scrollOffset >= 0) {
                ScrollPosition position = new ScrollPosition(scrollOffset, tileIndex, tileIndex, tileIndex);
                position.setOptions(scrollPosOptions);
                article.setScrollPosition(position, this, true);
            }
        }
    }

    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Sets the position of a particular article according to its page index or the position of the tile within the
     * article. Can specify a page number (int) that the article will navigate to or a decimal number (double) that
     * would place the viewport somewhere in the middle of a page. If pageNumber is less than 0 or beyond the number
     * of pages in the article, we will do nothing. Pages are zero indexed, like tiles.
     *
     * @param articleIndex The article that the position will apply to
     * @param pageNumber   The zero-based page number in the article to navigate to.
     * @param rightBinding true if the folio is right-binding, false otherwise.
     */
    public void setArticlePosition(int articleIndex, double pageNumber, boolean rightBinding) {
        verifyInitialized();
        if (pageNumber < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        final List<Tile> articleTiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        if (null == articleTiles) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            return;
        }

        // Fractional pages inside the last tile pass this check. With 5 tiles, 4.5 is accepted and
        // 5.0 is rejected.
        if (pageNumber >= articleTiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
            return;
        }

        // Right-binding horizontal articles are laid out in reverse, so mirror the page index:
        // the 0-th page => number of pages - 0 - 1, the 1st page => number of pages - 1 - 1...
        if (rightBinding && (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL)) {
            // For example, with 5 pages a request for 1.3 becomes 5 - 1.3 - 1 = 2.7, which is then
            // split into tile 2 plus 0.7 of its extent.
            pageNumber = Math.max(0, articleTiles.size() - pageNumber - 1);
        }
        // The integer part picks the tile and the remainder is a share of its width or height. For
        // 2.7 with a tile at left 2048 and width 1024, the offset is 2048 + round(0.7 * 1024) =
        // 2765.
        final int tileIndex = (int) Math.floor(pageNumber);
        final double fraction = pageNumber - tileIndex;
        final Rect tileBounds = articleTiles.get(tileIndex).bounds;
        final int scrollOffset;
        // The offset is along whichever axis the article scrolls.
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            // horizontal layouts use the x position of the tile
            scrollOffset = tileBounds.left + (int) Math.round(fraction * tileBounds.width());
        } else {
            scrollOffset = tileBounds.top + (int) Math.round(fraction * tileBounds.height());
        }
        ScrollPosition position = new ScrollPosition(scrollOffset, tileIndex, tileIndex, tileIndex);
        position.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(position, this, true); // the 'calculated' tile position.
    }

    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();
        int articleIndex = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIndex, options);
    }

    public void setFolioPosition(int articleIndex, SetFolioPositionOptions options) {
        verifyInitialized();
        // Out-of-range indices, including -1 from an unknown id, return without logging.
        if (articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return;
        }

        Article currentArticle = _folio.getArticles().get(articleIndex);

        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            // A right-binding horizontal article starts at its last tile, because its tiles are
            // laid out in reverse.
            ArticleBoundary boundary = isFlattenedAndRightBinding(currentArticle) ?
                    ArticleBoundary.LAST : ArticleBoundary.FIRST;
            setArticlePosition(currentArticle, boundary,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
            );
        }

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // Articles sit side by side one folio-width apart. With width 768, index 3 gives x 2304.
        int destX = folioDimensions.width * articleIndex;
        // Note that the articleIndex is the page number
        _folio.setScrollPosition(new ScrollPosition(destX, articleIndex, articleIndex, articleIndex), this, true);
    }


    /**
     * Handles internally routed URIs following the "navto://" scheme.
     * <pre>{@code
     *     navto://atVfJikDfbw0C5am9mEDfHyfSZR1wG4W/first
     *     navto://atVfJikDfbw0C5am9mEDfHyfSZR1wG4W/first#12
     *     navto://xDxukdAhKGIWx3pRp3q63p/#35.8
     *
     *     navto://relative/first
     *     navto://relative/last
     *     navto://relative/previous
     *     navto://relative/next
     *     navto://relative/current#34
     *     navto://relative/current#4.7
     *     navto://relative/2
     *     navto://relative/reset
     * }</pre>
     */
    public void handleNavToUri(Uri uri) {
        verifyInitialized();
        // The scheme is compared case-insensitively. Authorities and qualifiers below are matched
        // the same way.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }
        String authority = uri.getAuthority();
        int articleIndex = getArticleIndexById(_folio, authority);
        List<String> qualifierSegments = uri.getPathSegments();
        String fragment = uri.getFragment();
        // A "relative" authority with no path segments takes the else branch and is looked up as
        // an article id.
        if (authority.equalsIgnoreCase("relative")
                && qualifierSegments != null
                && !qualifierSegments.isEmpty()) {
            // relative ones
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
            // Exactly one qualifier is required, so "relative/next/x" is rejected.
            if (qualifierSegments.size() != 1) {
                // error
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSegments.size());
                return;
            }

            String qualifier = qualifierSegments.get(0);
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);
            // setFolioPosition stores the article index as the folio's focus index, so this is the
            // current article.
            int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
            if (qualifier.equalsIgnoreCase("first")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
                // Right-binding folios are ordered in reverse, so the first article is the last
                // index. For example, with 10 articles it is 9.
                int targetPos = _folio.isRightBinding() ? _folio.getArticles().size() - 1 : 0;
                // no ops if targetPos == currentFolioPos
                if (targetPos != currentFolioPos) {
                    // even though we want to go to the target article, we need to check the
                    // fragment first: example: google-audio/4.1#3
                    handleFragments(fragment, targetPos);
                    setFolioPosition(targetPos, fragment == null ?
                            SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
                }
            } else if (qualifier.equalsIgnoreCase("last")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);
                int targetPos = _folio.isRightBinding() ? 0 : _folio.getArticles().size() - 1;

                // no ops if targetPos == currentFolioPos
                if (targetPos != currentFolioPos) {
                    // even though we want to go to the target article, we need to check the
                    // fragment first: example: google-audio/4.1#3
                    handleFragments(fragment, targetPos);
                    setFolioPosition(targetPos, fragment == null ?
                            SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
                }
            } else if (qualifier.equalsIgnoreCase("next")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifier, _folio.getScrollPosition().getFocusIndex());
                // "next" steps backwards through indices in right-binding folios.
                int targetPos = _folio.isRightBinding() ? (currentFolioPos - 1) : (currentFolioPos + 1);

                // no ops if targetPos out of range or targetPos == currentFolioPos
                if (isArticleIndexValid(targetPos) && targetPos != currentFolioPos) {
                    // even though we want to go to the target article, we need to check the
                    // fragment first: example: google-audio/4.1#3
                    handleFragments(fragment, targetPos);
                    setFolioPosition(targetPos, fragment == null ?
                            SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
                }
            } else if (qualifier.equalsIgnoreCase("previous")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
                int targetPos = _folio.isRightBinding() ? (currentFolioPos + 1) : (currentFolioPos - 1);

                // no ops if targetPos out of range or targetPos == currentFolioPos
                if (isArticleIndexValid(targetPos) && targetPos != currentFolioPos) {
                    // even though we want to go to the target article, we need to check the
                    // fragment first: example: google-audio/4.1#3
                    handleFragments(fragment, targetPos);
                    setFolioPosition(targetPos, fragment == null ?
                            SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
                }
            } else if (isInteger(qualifier)) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);
                // The number is in reading order and is mirrored for right-binding folios. With 10
                // articles, "2" becomes index 7. Negative numbers parse but fail the validity
                // check.
                int targetPos = _folio.isRightBinding() ?
                        _folio.getArticles().size() - Integer.parseInt(qualifier) - 1 : Integer.parseInt(qualifier);

                // no ops if targetPos out of range or targetPos == currentFolioPos
                if (isArticleIndexValid(targetPos) && targetPos != currentFolioPos) {
                    // even though we want to go to the target article, we need to check the
                    // fragment first: example: google-audio/4.1#3
                    handleFragments(fragment, targetPos);
                    setFolioPosition(targetPos, fragment == null ?
                            SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
                }
            } else if (qualifier.equalsIgnoreCase("current")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                int targetPos = currentFolioPos;

                // even though we want to go to the current article, we need to check the
                // fragment first: example: google-audio/4.1#3
                handleFragments(fragment, targetPos, true);
                // With a fragment, NONE keeps the position handleFragments just set. Without one,
                // the article goes back to its reading-order start.
                setFolioPosition(targetPos, fragment == null ?
                        SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            } else if (qualifier.equalsIgnoreCase("reset")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);
                resetToBeginningOfFolio();
            } else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
            }
        } else {
            // jump to the article named by the authority, resetting its position when there is no fragment
            handleFragments(fragment, articleIndex);
            // An unknown article id gives -1. handleFragments logs and returns, and
            // setFolioPosition ignores the index silently.
            setFolioPosition(articleIndex, fragment == null ?
                    SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
        }
    }


    /**
     * Handles HTTP routes to external URLs and other links. If inApplication is true the uri is opened
     * in the in-application browser, otherwise it is passed to the {@link ExternalIntentHandler}.
     * <pre>{@code
     *    http://inappbrowser
     *    http://inappbrowser/
     *    http://inappbrowser/thirdpartyfeed
     *    http://inappbrowser/charts
     *    http://www.website.example
     * }</pre>
     */
    public void handleHttpUri(Uri uri, boolean inApplication) {
        if (!inApplication) {
            _externalIntentHandler.handleUri(uri);
            return;
        }

        // Make in-application browser for this uri.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent newIntent = new Intent(currentActivity, InAppBrowserActivity.class);
            newIntent.putExtra("url", uri.toString());
            // An existing browser instance is brought to the front rather than a second one
            // stacked.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(newIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
        }
    }

    public void handleGoToUri(Uri uri) {
        verifyInitialized();
        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // Unlike navto, authority and path must match case exactly. Any other goto URI is ignored
        // without logging.
        if ((authority.compareTo("ApplicationViewState") == 0) &&
                (path.compareTo("/library") == 0)) {
            gotoLibrary();
        } else if ((authority.compareTo("FolioNavigation") == 0) &&
                (path.compareTo("/lastview") == 0)) {
            goToLastSavedPosition();
        }
    }

    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // Activities above an existing LibraryActivity are finished. With SINGLE_TOP, that
            // instance receives the intent in onNewIntent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * Handles the fragment of a navto link for the given article. We can handle three types of fragments:
     * 1. Predefined fragments (first, last).
     * 2. Double-type fragments will go to the specific page in an article.
     * 3. Named anchor-type fragments that match anchors in HTML articles.
     *
     * @param fragment The value after the pound sign (#)
     * @param trueArticleIndex The 0-based article index that this fragment handling corresponds to
     */
    private void handleFragments(String fragment, int trueArticleIndex) {
        handleFragments(fragment, trueArticleIndex, false);
    }

    /**
     * Handles the fragment of a navto link for the given article. We can handle three types of fragments:
     * 1. Predefined fragments (first, last, and if enabled next, previous). Next and previous respect the current page.
     * 2. Double-type fragments will go to the specific page in an article.
     * 3. Named anchor-type fragments that match anchors in HTML articles.
     *
     * @param fragment              The value after the pound sign (#)
     * @param trueArticleIndex      The 0-based article index that this fragment handling corresponds to
     * @param useNavToScrollLogicV2 whether the "next" and "previous" fragments are handled relative to the
     *                              current page of the article.
     */
    private void handleFragments(String fragment, int trueArticleIndex, boolean useNavToScrollLogicV2) {
        if (fragment != null) {
            if (!isArticleIndexValid(trueArticleIndex)) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, trueArticleIndex);
                return;
            }

            Article article = _folio.getArticles().get(trueArticleIndex);

            // HTML articles get the fragment verbatim as an anchor name, even "first", "last" or a
            // number.
            if (_folioViewUtils.isCurrentArticleHTML(article)) {
                // HTML articles handle fragments differently than other article types. They
                // can have arbitrary fragments that need to be named anchors on the page that is already loaded.
                article.setNamedAnchor(fragment);
            } else {
                // Try all of the predefined keywords first.
                ArticleBoundary boundary = parseBoundary(fragment);
                if (null != boundary) {
                    // Swap the boundary if we want in rightbinding
                    if (isFlattenedAndRightBinding(article)) {
                        // ArticleBoundary refers to tile order. In a reversed layout, the
                        // reading-order "first" page is the last tile.
                        if (boundary == ArticleBoundary.FIRST) {
                            boundary = ArticleBoundary.LAST;
                        } else if (boundary == ArticleBoundary.LAST) {
                            boundary = ArticleBoundary.FIRST;
                        }
                    }
                    setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
                } else if (useNavToScrollLogicV2 && fragment.equalsIgnoreCase("next")) {
                    int targetPage = getCurrentFocusedPageNumber(article) + 1;
                    if (targetPage >= 0 && targetPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                        // The page is passed in reading order with rightBinding, so
                        // setArticlePosition mirrors it back to a tile index. For example, with 6
                        // pages and focus tile 3, the reading page is 2, next is 3, and that maps
                        // back to tile 2.
                        setArticlePosition(trueArticleIndex, targetPage, _folio.isRightBinding());
                    }
                } else if (useNavToScrollLogicV2 && fragment.equalsIgnoreCase("previous")) {
                    int targetPage = getCurrentFocusedPageNumber(article) - 1;
                    if (targetPage >= 0 && targetPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                        setArticlePosition(trueArticleIndex, targetPage, _folio.isRightBinding());
                    }
                } else {
                    // Try to parse the fragment as a page number or position percentage.
                    try {
                        // Anything Double.parseDouble accepts is taken as a page, for example "12"
                        // or "4.7". setArticlePosition then range-checks it.
                        double pageNumber = Double.parseDouble(fragment);
                        setArticlePosition(trueArticleIndex, pageNumber, _folio.isRightBinding());
                    } catch (NumberFormatException ex) {
                        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                    }
                }
            }
        }
    }

    /**
     * Returns the tile's leading edge on the scroll axis, or -1 when the tiles are missing or the
     * index is out of range.
     */
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        final int scrollOffset;
        if (tiles != null && tileIndex >= 0 && tileIndex < tiles.size()) {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                scrollOffset = tiles.get(tileIndex).bounds.left;
            } else {
                scrollOffset = tiles.get(tileIndex).bounds.top;
            }
        } else {
            scrollOffset = -1;
        }
        return scrollOffset;
    }

    /**
     * Returns the first case-insensitive id match, or -1 when none matches or articleId is null.
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        int articleIndex = -1;
        SignalingList<Article> articles = folio.getArticles();
        for (int i = 0; i < articles.size(); ++i) {
            if (articles.get(i).getId().equalsIgnoreCase(articleId)) {
                articleIndex = i;
                break;
            }
        }
        return articleIndex;
    }

    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Case-insensitive. Returns null for anything but "first" or "last".
     */
    private static ArticleBoundary parseBoundary(String boundaryString) {
        ArticleBoundary boundary = null;
        if (boundaryString.equalsIgnoreCase("first")) {
            boundary = ArticleBoundary.FIRST;
        } else if (boundaryString.equalsIgnoreCase("last")) {
            boundary = ArticleBoundary.LAST;
        }
        return boundary;
    }

    private boolean isInteger(String maybeNumber) {
        try {
            Integer.parseInt(maybeNumber);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Returns false instead of throwing when no folio is set.
     */
    private boolean isArticleIndexValid(int articleIndex) {
        return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
    }

    /**
     * The folio is moved first, then every article is reset to its reading-order start, and only
     * then is the activity reopened.
     */
    private void resetToBeginningOfFolio() {
        if (_folio.isRightBinding()) {
            setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        } else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
        for (Article article : _folio.getArticles()) {
            ArticleBoundary boundary = isFlattenedAndRightBinding(article) ?
                    ArticleBoundary.LAST : ArticleBoundary.FIRST;
            setArticlePosition(article, boundary,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        reopenFolioActivity();
    }

    // Restarts the folio activity for the current folio in reset mode.
    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // Without FLAG_ACTIVITY_SINGLE_TOP, a standard-launch FolioActivity already on the
            // stack is finished and recreated, so the reset extras reach a fresh instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());
            intent.putExtra("isResetActivity", true);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    /**
     * Returns the page in reading order. For right-binding horizontal articles the tile index is
     * mirrored, so with 6 pages focus index 0 is page 5.
     */
    private int getCurrentFocusedPageNumber(Article article) {
        ScrollPosition scrollPosition = article.getScrollPosition();
        return isFlattenedAndRightBinding(article) ?
                (_folioViewUtils.getCurrentArticleNumberOfPages(article, null) -
                        scrollPosition.getFocusIndex() - 1) : scrollPosition.getFocusIndex();
    }


    /**
     * @param article the article to check
     * @return true if the conditions: flattened layout, rightbinding are both true. false otherwise
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        return _folio.isRightBinding() &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
    }
}
