/*
 * Turns an overlay model into the view that renders it, choosing the view class from the model's
 * runtime subclass and handing each view the injected services it needs. contentForOverlay
 * dispatches through an instanceof chain and returns null when no branch matches. An image overlay
 * can become a crossfade of a thumbnail, a base and a viewport layer. A hyperlink is rewritten
 * into a synthetic button overlay and built through the button path. Multi-state views receive
 * this factory so they can call back into createStateView for each state. All injected fields must
 * be set by the injection adapter before any method here runs.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.ButtonOverlay;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HyperlinkOverlay;
import is.today.restaurants.foliomodel.ImageOverlay;
import is.today.restaurants.foliomodel.ImagePanOverlay;
import is.today.restaurants.foliomodel.ImageSequenceOverlay;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OpenLinkAction;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.ScrollableFrameOverlay;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.model.VideoOverlayViewModel;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.MediaUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

// ----------------------------------- Class Definition ----------------------------------------//

/**
 * overlay factory that instantiates the correct view class based on the overlay type
 */
@Singleton
public class OverlayFactory
{
    // ----------------------------------- Instance Variables ---------------------------------//

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    PdfManager _pdfManager;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    OverlayBindingActionService _bindingService;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    InstantViewingUtils _instantViewingUtils;

    // ----------------------------------- Public Methods ---------------------------------//

    /**
     * create the IOverlayView for an overlay instance, created based on the overlay's subclass
     * NOTE: if the derived type is not handled by this factory method, null will be returned
     *
     * @param context     for the IOverlayView to use
     * @param article     the overlay's parent Article
     * @param overlay     the overlay to create content for
     * @param dataStore   data store handed to the created view
     * @param orientation current orientation
     * @return IOverlayView to represent the client passed in factory instance
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation)
    {
        IOverlayView result;

        // The first matching instanceof branch wins, so a model that is an instance of more than
        // one of these types takes the earliest branch.
        if (overlay instanceof ImageOverlay) {
            result = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            result = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            result = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            result = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            result = new WebOverlayView(context, article, (WebviewOverlay) overlay, dataStore, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // The view model returned by _folioViewModel for this overlay and article is cast to
            // VideoOverlayViewModel, so any other type returned for a video overlay throws
            // ClassCastException here.
            result = new VideoOverlayView(context, article, (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article), orientation, _bindingService, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            result = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay, orientation, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            result = new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            result = new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, orientation, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            result = new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, _bitmapUtils, _signalFactory);
        } else {
            // no matching overlay type found
            result = null;
        }

        // Callers must handle null: unknown overlay types give null, and so do image overlays
        // without an asset and hyperlinks without bounds for the current orientation.
        return result;
    }

    // ----------------------------------- Private Methods ------------------------------------//

    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation)
    {
        IOverlayView       result         = null;
        // Any orientation other than PORTRAIT falls back to the landscape asset and landscape
        // thumbnail.
        final Asset        baseAsset      = (orientation == Orientation.PORTRAIT) ? overlay.portraitAsset : overlay.landscapeAsset;
        final Asset        thumbAsset     = (baseAsset != null) ? ((orientation == Orientation.PORTRAIT) ? overlay.portraitPdfThumbnail : overlay.landscapePdfThumbnail) : null;
        // This is false when baseAsset is null, so the null case never takes a PDF branch.
        final boolean      isOverlaysPdf  = baseAsset instanceof PdfAsset;

        if (baseAsset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
        } else {
            ImageOverlayView thumbView      = null;
            // Asset scaling is turned off for every layer of a PDF overlay and on for every layer
            // of a raster overlay.
            final boolean    useAssetScaling = !isOverlaysPdf;

            if (thumbAsset != null) {
                // For a PDF base the thumbnail layer is rendered from the thumbnail asset itself.
                // Otherwise the thumbnail view is given the thumbnail asset but a renderer built
                // for the base asset.
                thumbView = new ImageOverlayView(context, article, overlay,
                        thumbAsset, orientation,
                        (isOverlaysPdf) ? _rendererFactory.rendererForAsset(article, thumbAsset) : _rendererFactory.rendererForAsset(article, baseAsset),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, useAssetScaling);
            }

            // For a PDF base this layer differs from the viewport layer below only in the last
            // boolean passed to rendererForPdfAsset, and it loads with OVERLAY rather than
            // OVERLAY_VIEWPORT priority.
            IOverlayView baseView = new ImageOverlayView(context, article, overlay,
                    baseAsset, orientation,
                    (isOverlaysPdf) ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) baseAsset, true, false) : _rendererFactory.rendererForAsset(article, baseAsset),
                    LoadPriority.ContentType.OVERLAY, _signalFactory, useAssetScaling);

            ImageOverlayView viewportView = null;
            if (isOverlaysPdf) {
                viewportView = new ImageOverlayView(context, article, overlay,
                        baseAsset, orientation,
                        _rendererFactory.rendererForPdfAsset(article, (PdfAsset) baseAsset, true, true),
                        LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, useAssetScaling);
            }

            // A raster overlay without a thumbnail stays a plain ImageOverlayView. A PDF overlay
            // is always wrapped, because it has a viewport layer, with a null thumbnail slot when
            // it has no thumbnail asset.
            if (viewportView != null || thumbView != null) {
                baseView = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbView, baseView, viewportView, _signalFactory, article, overlay, -1);
            }
            // The description is set on the outermost view, which is the crossfade wrapper when
            // one was built, so automation sees it on the returned view.
            if (overlay.contentDescriptionForAutomation != null)
                baseView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            result = baseView;
        }
        return result;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
    {
        ButtonOverlayView result = null;
        // Bounds for the current orientation decide whether anything is built, and they also size
        // the state assets below; null bounds return null.
        Rect bounds = (orientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;

        if (bounds != null) {
            // The synthetic button keeps the hyperlink's id and copies both orientations' bounds,
            // so the button view can lay out in either orientation.
            ButtonOverlay bogus = new ButtonOverlay(overlay.id);
            bogus.portraitBounds = overlay.portraitBounds;
            bogus.landscapeBounds = overlay.landscapeBounds;
            bogus.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

            OnEventOverlayBinding clickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // A click on the button opens the hyperlink's uri, carrying over its confirmation and
            // open-in-application flags.
            clickBinding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
            bogus.bindings.add(clickBinding);

            if (overlay.upStateAssetUri != null) {
                // The raster size comes from the current orientation's bounds: for bounds
                // (10,20)-(110,70) it is 100x50. The same asset object is used for both
                // orientations.
                RasterAsset upStateAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
                bogus.portraitNormalAsset = upStateAsset;
                bogus.landscapeNormalAsset = upStateAsset;
            }

            if (overlay.downStateAssetUri != null) {
                RasterAsset downStateAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
                bogus.portraitDownAsset = downStateAsset;
                bogus.landscapeDownAsset = downStateAsset;
            }

            // The synthetic button goes through the same construction as a real ButtonOverlay, and
            // its tracker then has its own tracking switched off.
            result = contentForButtonOverlay(context, article, bogus, dataStore, orientation);
            result.getTracker().setOwnTrackingEnabled(false);
        }

        return result;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
    {
        return new ButtonOverlayView(article, overlay, dataStore, context,
                orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
    {
        // Passing this lets the multi-state view build each state through createStateView, and
        // each view gets its own new slideshow task factory.
        return new MultiStateOverlayView(article, overlay, dataStore, context,
            orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
    }

    StateView createStateView(Context context, Article article, final MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker)
    {
        // Package-private entry used by the multi-state path; the caller's tracker is passed
        // through so a state view can report through it.
        return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, tracker, _signalFactory);
    }

    RemoteViews getViewForAudioNotification() {
        // The package name comes from the application context rather than a caller's context, so
        // no Context argument is needed.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.annotation_card_audio_notification_view);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context){
       // Each call returns a new builder bound to the given context; builders are never shared
       // between calls.
       return new NotificationCompat.Builder(context);
    }
}
