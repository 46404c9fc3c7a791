/*
 * Renders one table-of-contents row: a thumbnail, a kicker and a title taken from an Article.
 * setArticle swaps which article's change signal the view listens to and fills the row
 * immediately. Each later change re-renders the row through a runnable posted to the view's queue.
 * The row implements Checkable, so a single-choice list can highlight it with a background color.
 */
package is.today.restaurants.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable
{
  /**
   * Resolved once, when the class loads, through the application instance, so the application must
   * already exist by then.
   */
  private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.dps_white_20_opaque);
  @Inject BitmapFactory _bitmapFactory;

  private Article _article = null;
  private boolean _isChecked = false;

  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
    new Signal.Handler<List<PropertyChange<Article>>>()
  {
    @Override
    public void onDispatch(List<PropertyChange<Article>> articleChanges)
    {
      // post runs the update on the view's UI thread; the runnable holds only a weak reference to
      // this view.
      post(new UpdateRunnable(TocListItemView.this));
    }
  };

  public TocListItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    MainApplication app = (MainApplication) context.getApplicationContext();
    // The application context must be the MainApplication; otherwise the cast throws.
    app.getApplicationGraph().inject(this);
  }

  public void setArticle(Article article)
  {
    if(article == null)
    {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    if(_article != null)
    {
      // A recycled row must stop listening to its previous article, or that article's changes
      // would overwrite the new content.
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    _article = article;
    _article.getChangedSignal().add(_propertyChangedHandler);
    syncWithArticle();
  }

  public Article getArticle()
  {
    return _article;
  }

  private void syncWithArticle()
  {
    // These defaults are kept when no article is set or no thumbnail is available, which clears
    // the image and leaves the texts empty.
    Bitmap bitmap = null;
    String kicker = "";
    String title = "";

    if(_article != null)
    {
      Uri thumbnailUri = _article.getTocThumbnail();
      if(thumbnailUri != null)
      {
        RefCountedBitmap thumbnail = _bitmapFactory.decodeFile(thumbnailUri.getPath());
        if(thumbnail != null)
        {
          bitmap = thumbnail.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    // The layout must contain these three child ids; otherwise findViewById returns null and the
    // call that follows throws.
    ImageView imageView = (ImageView) findViewById(R.id.toc_list_item_image_view);
    imageView.setImageBitmap(bitmap);

    TextView kickerTextView = (TextView) findViewById(R.id.toc_list_item_text_view_kicker);
    kickerTextView.setText(kicker);
    // The visible text doubles as the accessibility description.
    kickerTextView.setContentDescription(kicker);

    TextView titleTextView = (TextView) findViewById(R.id.toc_list_item_text_view_title);
    titleTextView.setText(title);
    titleTextView.setContentDescription(title);
  }

  @Override
  public void setChecked(boolean checked)
  {
    // A color of 0 is fully transparent, which removes the highlight.
    setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);
    _isChecked = checked;
  }

  @Override
  public boolean isChecked()
  {
    return _isChecked;
  }

  @Override
  public void toggle()
  {
    setChecked(!_isChecked);
  }

  /**
   * Static and weakly referenced, so a pending post does not keep a detached row alive; once the
   * row is collected, run does nothing.
   */
  static class UpdateRunnable implements Runnable
  {
    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(TocListItemView view)
    {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run()
    {
      TocListItemView view = _view.get();
      if(view != null)
      {
        view.syncWithArticle();
      }
    }
  }
}
