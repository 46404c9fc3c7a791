package is.today.restaurants.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import is.today.restaurants.library.model.LibraryViewModel;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.library.preview.PreviewLoadPriority;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.Signal;

import java.util.List;

/**
 * Each adapter item is one row of _numColumns folios, drawn by a single CoverGroup.
 */
public class CoverAdapter extends BaseAdapter implements Filterable {

  FolioPreviewProvider _previewProvider = null;
  private final Signal.Handler<Void> _changeHandler;

  private final Activity _activity;
  private LibraryViewModel _libraryViewModel = null;
  private List<Folio> _folioList = null;
  private CoverFilter _coverFilter = null;
  private int _numColumns = 1;
  private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
  private int _horizontalSpacing;
  private int _verticalSpacing;

  public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList) {
    _previewProvider = previewProvider;
    _activity = activity;
    _folioList = folioList;
    _libraryViewModel = libraryViewModel;
    _changeHandler = new Signal.Handler<Void>() {
      @Override
      public void onDispatch(Void value) {
        setFolioList(libraryViewModel.getDisplayableFolios());
      }
    };
    _libraryViewModel.getChangedSignal().add(_changeHandler);

    // initialize the load priority generator
    // use a view priority for the CoverAdapter
    _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
  }

  /**
   * each cover "row" will display this many columns
   */
  public void setNumColumns(int numColumns) {
    // Zero or negative counts are ignored because getCount divides by this value. An unchanged
    // count skips a needless refresh.
    if (numColumns > 0 && _numColumns != numColumns) {
      _numColumns = numColumns;
      notifyDataSetChanged();
    }
  }

  /**
   * Must be called to let adapter know about vertical and horizontal spacing for each CoverGroup
   */
  public void setSpacing(int horizontal, int vertical) {
    _verticalSpacing = vertical;
    _horizontalSpacing = horizontal;
  }

  /**
   * Example: 7 folios in 3 columns give ceil(7 / 3) = 3 rows, with only one cover in the last row.
   */
  @Override
  public int getCount() {
    //there should be 1 item for each row, so divide number of folios by columns and round up
    return (int)(_folioList == null ? 0 : Math.ceil((double)_folioList.size()/(double)_numColumns));
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Example: with 7 folios and 3 columns, row 2 covers indices 6 to 7 and holds a single folio.
   */
  @Override
  public Object getItem(int position) {
    //the set of folios corresponding to this row
    final int start = position * _numColumns;
    final int end = Math.min(start + _numColumns, _folioList.size());
    return _folioList == null ? null : _folioList.subList(start, end);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * A recycled group has a fixed number of cover slots, so it is reused only when that number
   * matches the current column count.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    //only re-use if it uses the same number of columns
    CoverGroup coverGroup =
      (convertView instanceof CoverGroup) &&
        ((CoverGroup)convertView).getNumColumns() == _numColumns
        ? (CoverGroup)convertView
        : new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);

    //set covers based on position * numCols for this cover group
    for (int cover = 0; cover < _numColumns; cover++) {
      final int coverPosition = position * _numColumns + cover;
      CoverView cv = coverGroup.getCoverView(cover);
      // Slots past the end of the list, as in a partial last row, are cleared with null.
      if (coverPosition < _folioList.size()) {
        cv.setFolio(_folioList == null ? null : _folioList.get(coverPosition));
      } else {
        //this cover position is beyond the folio list
        //THE FOLIO LIST CAN CHANGE FROM ITS INITIAL SIZE!!
        cv.setFolio(null);
      }
    }

    //return the cover group which contains coverviews
    return coverGroup;
  }

  /**
   * The list swap and notifyDataSetChanged run on the UI thread, since the change signal may fire
   * on any thread.
   */
  private void setFolioList(final List<Folio> newFolioList) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A null or equal list is ignored, which avoids redrawing when nothing changed.
        if (newFolioList != null && !newFolioList.equals(_folioList)) {
          _folioList = newFolioList;
          notifyDataSetChanged();
        }
      }
    });
  }

  @Override
  public Filter getFilter() {
    if (_coverFilter == null) {
      _coverFilter = new CoverFilter();
    }
    return _coverFilter;
  }

  /**
   * Filtering only asks the view model to recompute its folios. The new list comes back through
   * the changed signal, so publishResults has nothing to do.
   */
  private class CoverFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Filter runs this method on a worker thread.
      _libraryViewModel.updateDisplayableFolios();
      return null;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
    }
  }
}
