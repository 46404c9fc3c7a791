package is.today.restaurants.folioview.model;

import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * Captures data about the current viewing folio
 */
public class FolioViewModel {
    /**
     * Volatile because getOrientationToRequest reads this field without taking the monitor.
     */
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1;
    private volatile Orientation _currentOrientation = null;
    /**
     * Guarded by its own monitor, not by this; setCurrentFolio takes this then the map, and
     * getOverlay takes only the map.
     */
    private final Map<Overlay,ContentViewModel<?>> _currentOverlays = new HashMap<Overlay,ContentViewModel<?>>();
    
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
    
    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(
            OverlayBindingActionService bindingService,
            SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }
    
    /**
     * Handles setting the folio, including broadcasting to the signal when the folio changes. Setting a folio when
     * one is already active has the effect of clearing the old one
     * 
     * @param folio New folio to set
     */
    public synchronized void setCurrentFolio(Folio folio) {
        // The binding service is told first, even when the folio is unchanged or null.
        _bindingService.setCurrentFolio(folio);
        
        // If the folio is being replaced by another (not initializing) clear the data that
        // would restore the state of the old folio
        synchronized (_currentOverlays) {
            // Runs when the old folio is replaced by a different one or by null; setting the same
            // folio again keeps its overlays and scroll listeners.
            if (_currentFolio != null && _currentFolio != folio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }
                _currentOverlays.clear();
            }
        }
        
        // If the current folio is changing, queue up a re-dispatch
        final ChangeSignalMessage<Folio> event = _currentFolio != folio
            ? new ChangeSignalMessage<Folio>(_currentFolio, folio, this) : null;
        
        // The event must be built before this assignment because it carries the old folio.
        _currentFolio = folio;
        _currentFolioAnchorScale = 1;   // Reset zoom factor since we are opening a new folio
        
        // Dispatch follows the field updates, so listeners calling getCurrentFolio see the new
        // folio; it runs while this monitor is held. Setting the same folio again still resets the
        // scale to 1 but dispatches nothing.
        if (event != null)
            _currentFolioChangedSignal.dispatch(event);
    }
    
    public synchronized Folio getCurrentFolio() { return _currentFolio; }
    
    public synchronized void setCurrentFolioAnchorScale(float scale) { _currentFolioAnchorScale = scale; }
    
    /**
     * Gets the anchor scale of the current folio
     * 
     * @return Scale of the anchor; reset to 1 whenever the folio changes
     */
    public synchronized float getCurrentFolioAnchorScale() { return _currentFolioAnchorScale; }
    
    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }
    
    public synchronized Orientation getCurrentOrientation() { return _currentOrientation; }
    
    /**
     * Returns a view model of a given overlay and the article in which the overlay was presented.
     * Only video overlays get a view model; for other overlays null is returned.
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        synchronized (_currentOverlays) {
            // Lookup relies on Overlay's equals and hashCode. The article from the first call is
            // kept; a later call with another article gets the cached model.
            ContentViewModel<?> overlayViewModel = _currentOverlays.get(overlay);
            if (overlayViewModel == null) {
                // Non-video overlays are never cached, so each call checks again and returns null.
                if (overlay instanceof VideoOverlay)
                {
                    overlayViewModel = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, overlayViewModel);
                }
            }
            
            return overlayViewModel;
        }
    }
    
    /**
     * Sets the current fullscreen video overlay; null when there is none
     * @param model
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel model) {
        _fullscreenVideoOverlay = model;
    }
    
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }
    
    /**
     * Returns the orientation that the folio (and therefore activities) should request
     * 
     * @return The supported orientations of the current folio
     */
    public SupportedOrientations getOrientationToRequest() {
        // Requires a current folio; with none set this throws NullPointerException.
        return _currentFolio.getSupportedOrientations();
    }
    
    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() { return _currentFolioChangedSignal; }

}
