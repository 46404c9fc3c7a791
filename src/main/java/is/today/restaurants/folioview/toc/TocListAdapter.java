/*
 * Feeds a list view with the articles of a signaling list, leaving out those marked hidden from
 * the ToC and reversing the order when isRightBinding is set. Add, remove and reorder signals on
 * the list, plus change signals on each article for a few display properties, all post the same
 * runnable to the UI thread. That runnable rebuilds _filteredArticles, which every read method
 * serves, and then notifies the view. onDestroy must be called to detach every handler from the
 * list and its articles.
 */
package is.today.restaurants.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingList;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter
{
  /**
   * Filled during the constructor's inject call, before either handler can post work.
   */
  @Inject ThreadUtils _threadUtils;

  private final SignalingList<Article> _articles;
  private final boolean _isRightBinding;
  private final LayoutInflater _layoutInflater;
  /**
   * The visible rows in display order; rebuilt only by updateFilteredArticles.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();
  /**
   * Every article currently holding _articleChangeHandler, hidden ones included, so the next
   * rebuild or onDestroy can detach them even after they leave _articles.
   */
  private final List<Article> _subscribedArticles = new ArrayList<Article>();

  /**
   * Only changes to these property names can alter which rows are shown or how they look; other
   * article changes are ignored.
   */
  private static final String[] DATA_SET_CHANGE_PROPERTIES = {
    "title", "kicker", "tocThumbnail", "hideFromToc"
  };

  /**
   * Rebuilding and notifying in one step keeps getCount and getView consistent with the data the
   * view is told about.
   */
  private final Runnable _updateArticlesRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      updateFilteredArticles();
      notifyDataSetChanged();
    }
  };

  private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>()
  {
    @Override
    public void onDispatch(List<Article> articleChanges)
    {
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
    }
  };

  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
    new Signal.Handler<List<PropertyChange<Article>>>()
  {
    @Override
    public void onDispatch(List<PropertyChange<Article>> articleChanges)
    {
      // Stops at the first matching property in the batch, so one batch posts at most one rebuild.
      for (PropertyChange<Article> pc : articleChanges)
      {
        String propertyName = pc.getPropertyName();
        for (String property : DATA_SET_CHANGE_PROPERTIES)
        {
          if (property.equals(propertyName))
          {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
            return;
          }
        }
      }
    }
  };

  public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding)
  {
    if(context == null)
    {
      throw new IllegalArgumentException("Expected a non-null context.");
    }

    if(articles == null)
    {
      throw new IllegalArgumentException("Expected a non-null list of articles.");
    }

    // Injection has to run before the list signals are subscribed, because the handlers use
    // _threadUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _articles = articles;
    _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _isRightBinding = isRightBinding;

    _articles.getAddSignal().add(_articleListChangeHandler);
    _articles.getRemoveSignal().add(_articleListChangeHandler);
    _articles.getReorderSignal().add(_articleListChangeHandler);

    // The initial build runs synchronously, so getCount is already correct when the adapter is
    // attached to a list view.
    updateFilteredArticles();
  }

  public void onDestroy()
  {
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    // Detaches from both the articles now in the list and the ones subscribed at the last rebuild;
    // an article removed since then is only in the second group.
    Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);
    for(Article a : articles)
    {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    for(Article a : _subscribedArticles)
    {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    _subscribedArticles.clear();
  }

  @Override
  public int getCount()
  {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(int i)
  {
    // Valid positions run from 0 to size-1; with 3 rows, i = 3 fails because 3 > 2.
    if(i < 0 || i > _filteredArticles.size()-1)
    {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }

    return _filteredArticles.get(i);
  }

  @Override
  public long getItemId(int i)
  {
    if(i < 0 || i > _filteredArticles.size()-1)
    {
      throw new IllegalArgumentException("Requested id for item that doesn't exist!");
    }

    // The id is the position itself, so it does not follow an article across rebuilds or the
    // right-binding reversal.
    return i;
  }

  @Override
  public View getView(int i, View reuseView, ViewGroup parent)
  {
    TocListItemView view;

    if(reuseView != null)
    {
      view = (TocListItemView) reuseView;
    }
    else
    {
      // Inflated with attachToRoot false because the list view attaches the row itself.
      view = (TocListItemView) _layoutInflater.inflate(R.layout.v_folioview_toc_list_item, parent, false);
    }

    Article article = _filteredArticles.get(i);
    view.setArticle(article);

    return view;
  }

  private void updateFilteredArticles()
  {
    _filteredArticles.clear();
    // Drops the old subscriptions first so no article ends up holding the handler twice.
    for(Article a : _subscribedArticles)
    {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
    _subscribedArticles.clear();
    // Iterates over an array snapshot rather than the live signaling list.
    Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    for(Article a : articles)
    {
      // We listen for changes to individual articles so we can know
      // if other properties change.
      a.getChangedSignal().add(_articleChangeHandler);
      _subscribedArticles.add(a);

      // Hidden articles stay subscribed, so a later hideFromToc change still triggers a rebuild
      // that can bring them back.
      if(a.hideFromToc())
      {
        continue;
      }

      _filteredArticles.add(a);
    }

    if(_isRightBinding)
    {
      // For example, articles A, B, C are shown as C, B, A.
      Collections.reverse(_filteredArticles);
    }
  }
}
