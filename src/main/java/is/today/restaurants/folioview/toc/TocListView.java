/*
 * Shows the table of contents for the current folio as a single-choice list. The constructor
 * builds a TocListAdapter from the folio's articles and checks the row for the folio's focused
 * article. Tapping a row moves navigation to that article and closes the drawer. Once
 * setDrawerLayout is called, drawer events recheck the focused row. onDestroy must be called to
 * release the adapter's signal handlers.
 */
package is.today.restaurants.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.view.FolioDrawerLayout;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;

import javax.inject.Inject;

public class TocListView extends ListView
{
  @Inject NavigationController _navController;
  @Inject FolioViewUtils _folioViewUtils;
  @Inject FolioViewModel _viewModel;

  private Folio _folio = null;
  private FolioDrawerLayout _drawerLayout = null;
  private final TocListAdapter _adapter;

  public TocListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Inject the dependencies
    MainApplication application = MainApplication.getApplication();
    application.getApplicationGraph().inject(this);

    // The view model must already hold a current folio when this view is inflated.
    _folio = _viewModel.getCurrentFolio();

    if(_folio == null)
    {
      throw new IllegalStateException("Folio must be set before creating the ToC");
    }

    // The adapter reverses its rows for right-binding folios, so adapter positions do not match
    // folio indices.
    _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
    setAdapter(_adapter);

    setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
      {
        // The row is read back from the view, so the adapter's reversal needs no index mapping
        // here.
        TocListItemView tocItem = (TocListItemView) view;
        Article article = tocItem.getArticle();
        _navController.setFolioPosition(article, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

        if(_drawerLayout != null)
        {
          _drawerLayout.closeDrawers();
        }
      }
    });

    String contentDescription = getResources().getString(R.string.toc_list_view_content_description);
    setContentDescription(contentDescription);
    // Single choice lets setItemChecked highlight exactly one row through TocListItemView's
    // Checkable methods.
    setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  public void setDrawerLayout(FolioDrawerLayout drawerLayout)
  {
    _drawerLayout = drawerLayout;
    // This replaces any listener the drawer layout already had.
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener()
    {
      @Override
      public void onDrawerStateChanged(int state)
      {
        switch(state)
        {
          case 1:
          {
            if(!_drawerLayout.isDrawerVisible(Gravity.LEFT))
            {
              // In state 1, the row is rechecked only while the left drawer is not visible.
              updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
            break;
          }
        }
      }

      @Override
      public void onDrawerOpening(int edge)
      {
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }
    });
  }

  private void updateSelectedArticle(int focusIndex)
  {
    Article[] articles = new Article[_folio.getArticles().size()];
    _folio.getArticles().toArray(articles);

    // Clamps the index into range; with 5 articles, 7 becomes 4 and -2 becomes 0. The folio needs
    // at least one article, because articles[0] is still read.
    focusIndex = Math.max(0, Math.min(articles.length-1, focusIndex));

    int listItemIndex = 0;
    int len = _adapter.getCount();
    Article currentArticle = articles[focusIndex];

    // Step back to the nearest preceding article that is shown in the ToC.
    while(	currentArticle.isAdvertisement()
      || currentArticle.hideFromToc()		  )
    {
      if(focusIndex > 0)
      {
        currentArticle = articles[--focusIndex];
      }
      else { break; }
    }

    String focusId = currentArticle.getId();
    // Looks up the adapter position by id because the adapter order can be reversed and filtered.
    // If no row matches, row 0 is checked.
    for(int i = 0; i < len; i++)
    {
      Article compareArticle = (Article) _adapter.getItem(i);
      if(compareArticle.getId() == focusId)
      {
        listItemIndex = i;
        break;
      }
    }

    setItemChecked(listItemIndex, true);
    // Also scrolls the list so the checked row is visible.
    setSelection(listItemIndex);
  }

  public void onDestroy()
  {
    _adapter.onDestroy();
  }
}
