package is.today.restaurants.analytics;

import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.IContent;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.model.vo.ArticleDescriptor;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the articles and pages viewed in the current folio and sends the matching analytics data.
 */
@Singleton
public class AnalyticsFolioController {
    // <editor-fold defaultstate="collapsed" desc="Properties">
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    TrackerService _trackerService;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Analytics Variables & Clear Function">

    // Using start/stop value outside the possible valid range so we can recognize and handle the initial update context event
    private int _currentStackIndex = -1;
    /**
     * Both indices start at -1 so that the first update after a reset always counts as a change.
     */
    private int _currentScreenIndex = -1;

    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * Integer.MAX_VALUE means the page count is unknown. The end-of-article check can never pass
     * while this value holds.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

    private HtmlAssetView _htmlView = null;
    private int _htmlViewHeight = 0;

    private String _folioId = null;

    /**
     * The tracker is detached before the reference is dropped, so the old view stops calling back
     * into this controller.
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Update Analytics Data">
    private void updateFolioInformation(Folio folio) {
        // This should track when content information is being reloaded whenever the folioId is different
        // It should not be called because of when the FolioActivity is recreated for example due to configuration changes
        if (_folioId  == null || !_folioId.equals(folio.getId())) {
            // The reset must come before the assignment, because it sets _folioId to null.
            clearCurrentPosition();
            _folioId = folio.getId();

            _trackerService.setFolio(_folioId,
                                     folio.getIssueId(),
                                     PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                                     folio.getSubscriberId(),
                                     folio.getSubscriberType(),
                                     folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation (Article article, ArticleDescriptor articleDescriptor,
                                                boolean isHtmlArticle, IContent innerContent) {
        Folio folio = article.getFolio();

        updateFolioInformation(folio);

        boolean articleChanged;
        boolean pageChanged;

        int currentArticleIndex = article.getIndex();
        int focusedStackIndex = folio.getScrollPosition().getFocusIndex();
        // Only the stack that has focus reports. Updates from neighbouring stacks that are not in
        // focus are ignored.
        if (currentArticleIndex == focusedStackIndex) {
            articleChanged = (_currentStackIndex != currentArticleIndex);

            if (articleChanged) { // We need to make sure that if the current stack has not changed, we don't send the article info
                updateArticleInformation(currentArticleIndex, isHtmlArticle, innerContent, article, articleDescriptor, folio);
            }

            // This runs even when the article is unchanged, so page moves within the same article
            // are still tracked.
            updatePageInformation(articleChanged, isHtmlArticle, articleDescriptor, folio);
        }
	}

    // <editor-fold defaultstate="collapsed" desc="Update Article Information">
    private void updateArticleInformation(int newStackIndex, boolean isHtmlArticle, IContent innerContent,
                                          Article article, ArticleDescriptor articleDescriptor, Folio folio) {
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }

        _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), newStackIndex,
                                               _folioViewUtils.getCurrentArticleLayoutPolicy(article, articleDescriptor));

        _currentStackIndex = newStackIndex;
        _currentArticle = article;

        if (isHtmlArticle) {
            processHtmlArticle(innerContent);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle, articleDescriptor);
        }

        // This is the article's own bit set, so marking pages changes the article's state.
        // markPageViewed reports each such change.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
    }


    private void processHtmlArticle(IContent content) {
        if (content instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView)content;

            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            if (contentHeight > 0 && _htmlViewHeight > 0) {
                // Pages here are view heights. For example, content 2400 in a view of 800 gives 3
                // pages, and content 2500 gives ceil(3.125), which is 4.
                _currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / (double)_htmlViewHeight);
            } else {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }

            // The content height is not known yet, so the view has to report it later
            boolean contentHeightUnknown = (contentHeight <= 0);

            // When the height is unknown, the view is asked to report it later through
            // htmlContentHeightUpdated.
            _htmlView.setAnalyticsContentTracker(this, contentHeightUnknown);
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;
        }
    }

    public void htmlContentHeightUpdated(int contentHeight, int contentOffsetHeight) {
        // set viewer data from html view
        _htmlViewHeight = contentOffsetHeight;
        // If contentOffsetHeight is 0, marking is skipped because _htmlViewHeight is 0. For
        // contentHeight above zero, the double division yields Infinity, which casts to
        // Integer.MAX_VALUE.
        _currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / (double)_htmlViewHeight);

        // This is only reached as a callback from the attached view, so _htmlView is set here.
        markPageViewedForHtmlContent(_htmlView.getScrollY());

    }

    /**
     * Based on what the browser told us we need to store viewer data to be exported.
     * Based on the contentHeight of the html page from the webView in addition to the current
     * scrollPosition we calculate what pages should be counted as viewed. Pages are one
     * view height so if the page is at h = 2400px and the view is at h = 800
     * then by scrolling 1600px we trigger an view indication
     * @param scrollY the scrollY value
     */
    public void markPageViewedForHtmlContent(int scrollY) {

        if (_htmlViewHeight != 0) {
            // get "page" that is currently being viewed
            float htmlViewPageViewed =  (float) scrollY/_htmlViewHeight;
            // The page is the rounded number of view heights scrolled. With a height of 800,
            // scrollY 1600 gives page 2, and scrollY 1300 (1.625) also rounds to 2.
            int pageAsIndex = Math.round(htmlViewPageViewed);

            // Mark pages viewed at the finished scroll position
            if (pageAsIndex <= _currentArticleNumberOfPages - 1) {
                markPageViewed(pageAsIndex);

                // Rough estimate: the content counts as scrolled to the final page (whether or not
                // it occupies that page only partially) when the position lies past the rounded
                // page and rounds up to the final (zero based) page.
                if (htmlViewPageViewed > pageAsIndex && Math.ceil(htmlViewPageViewed) == _currentArticleNumberOfPages - 1) {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Update Page Information">
    private void updatePageInformation(boolean articleChanged, boolean isHtmlView, ArticleDescriptor articleDescriptor, Folio folio) {
        // set viewer data from ViewPage
        boolean isArticleSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();

        int focusedPageIndex = 0;
        // Smooth-scrolling articles always report screen 0 for the view event.
        if (!isArticleSmoothscrolling) {
            focusedPageIndex = scrollPosition.getFocusIndex();
        }

        // We should track this screen view event when the article information has changed (whether or not the page number may not have changed)
        //   or when the page number changed
        if (articleChanged || _currentScreenIndex != focusedPageIndex) {
            _trackerService.trackFolioContentView(focusedPageIndex);
            _currentScreenIndex = focusedPageIndex;
        }

        if (!isHtmlView) {
            // This marks the focused index even for smooth-scrolling articles. The check below
            // then adds the last page.
            markPageViewed(scrollPosition.getFocusIndex());

            // Also mark the last page as viewed if this article uses smoothscroll and
            // is scrolled to the last page since that may never get completely focused
            if (isArticleSmoothscrolling &&
                scrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        } else  {
            if (_htmlView != null) {
                markPageViewedForHtmlContent(_htmlView.getScrollY());
            }
            // note that we depend on HtmlAssetView calling us when conditions change if it needs for pages to be marked as viewed
        }
    }

    private void markPageViewed(int pageIndex) {
        // only the first view of a page counts
        if (!(_pagesViewedForCurrentArticle.get(pageIndex))) {
            _pagesViewedForCurrentArticle.set(pageIndex);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Track End of Article">
    /**
     * When all the pages of the article has been viewed this will trigger the EndOfArticleReached event.
     * If all the pages has not been set to viewed, or, one of the flagged pages has been set to false
     * this will not trigger anything.
     */
    private void trackEndOfArticleIfNecessary() {
        // nextClearBit returns the first index not yet viewed. For example, with 3 pages and bits
        // 0, 1 and 2 set, it returns 3, which is at least 3, so the event fires.
        if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }
    //</editor-fold>

    public void notifyOfRemovingFolio() {
        // If we recreate the FolioActivity due to configuration changes as well, we should *not* clear the current position
        // so that it corresponds to _folioId still.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            clearCurrentPosition();
        }
    }

    //</editor-fold>
}
