/*
 * Creates the controllers used to display a folio and its articles. The article, article content
 * and folio controllers are built only from the caller's arguments. The back stack manager and HUD
 * controller also receive the injected signal factory, folio utils or settings service. As a
 * singleton, one instance's injected fields are shared by every object it creates. Those fields
 * are null until members injection has run, so the two methods that use them depend on it.
 */
package is.today.restaurants.folioview.controller;

import android.app.Activity;
import android.content.Context;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Simple injected class which manages object creation for a
 * view controller composition chain.
 */
@Singleton
public class ViewControllerFactory {

	@Inject
	SignalFactory _signalFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	SettingsService _settingsService;
	
	@Inject
	public ViewControllerFactory() {}
	
	public ArticleViewController createArticleController(Article article, int index,
			Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale,
			Dimension scaleHtmlArticlesToFillDimension) {
		return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser,
				scale, scaleHtmlArticlesToFillDimension);
	}
	
	public ArticleContentViewController createArticleContentController(Article article,
			ArticleDescriptor cachedArticle, Context context, int distanceFromFocusArticle, boolean visible,
			float anchorScale, Dimension scaleHtmlArticlesToFillDimension) {

		return new ArticleContentViewController(article, cachedArticle, context, distanceFromFocusArticle, visible, 
				anchorScale, scaleHtmlArticlesToFillDimension);
	}
	
	public FolioViewController createFolioController(Folio folio, Context context) {
		return new FolioViewController(folio, context);
	}
	
	/**
	 * Creates a FolioBackStackManager for the given folio
	 */
	public FolioBackStackManager createBackStackManager(Folio folio) {
		// Hands the injected SignalFactory and FolioViewUtils to the manager, so it shares them
		// with everything else this singleton creates.
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}
	
	
	/**
	 * Creates and initializes a HudViewController for the given folio
	 */
	public HudViewController createHudViewController(Activity activity, Folio folio) {
		HudViewController hudViewcontroller = new HudViewController(activity, _settingsService);
		// initWithFolio runs before returning, so callers receive a controller already bound to
		// the folio.
		hudViewcontroller.initWithFolio(folio);
		return hudViewcontroller;
	}
}
