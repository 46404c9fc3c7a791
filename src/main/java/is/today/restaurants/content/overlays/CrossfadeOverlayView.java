/*
 * Wraps a CrossfadeView as an overlay view by also keeping the article and overlay model it
 * belongs to. All crossfade behaviour comes from the superclass, and the constructor only forwards
 * its other arguments.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;

import is.today.restaurants.content.CrossfadeView;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.model.Article;
import is.today.restaurants.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context,
                                LoadPriority.ContentType loadPriority,
                                IContent reference1,
                                IContent reference2,
                                IContent targetContent,
                                SignalFactory signalFactory,
                                Article article,
                                Overlay overlay,
                                int crossfadeTime) {
        super(context, loadPriority, reference1, reference2, targetContent, signalFactory, crossfadeTime);

        _article = article;
        _overlay = overlay;
    }

    /**
     * getData and getArticle return the constructor's values unchanged, which is all IOverlayView
     * asks beyond the crossfade itself.
     */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
