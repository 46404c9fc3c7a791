/*
 * Declares content showing an overlay, exposing its overlay model and the article it belongs to.
 */
package is.today.restaurants.content.overlays;

import is.today.restaurants.content.IContent;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.model.Article;

public interface IOverlayView extends IContent {
    Overlay getData();
    Article getArticle();
}
