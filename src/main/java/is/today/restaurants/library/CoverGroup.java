package is.today.restaurants.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import is.today.restaurants.R;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * A CoverGroup contains the set of CoverViews that comprise a single row
 * Also stores some cover dimension variables for convenience
 */
public class CoverGroup extends ViewGroup {

  private List<CoverView> _coverViews = null;
  private Dimension _coverDimension = new Dimension(0, 0);
  private int _numColumns = 0;
  private int _coverWidth = 0;
  private FolioPreviewProvider _previewProvider = null;
  private final int _horizontalSpacing;
  private final int _verticalSpacing;
  private final int _paddingLeft;
  private final int _paddingRight;

  public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
                    PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
    super(context);
    _numColumns = numColumns;
    // The number of CoverViews is fixed here, so a group cannot change its column count later.
    _coverViews = new ArrayList<CoverView>(_numColumns);
    _previewProvider = previewProvider;
    _horizontalSpacing = horizontalSpacing;
    _verticalSpacing = verticalSpacing;
    // The outer padding on each side equals the gap between covers.
    _paddingLeft = horizontalSpacing;
    _paddingRight = horizontalSpacing;

    for (int i = 0; i < numColumns; i++) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      CoverView coverView = (CoverView) (inflater.inflate(R.layout.cover_view, null));
      coverView.setLoadPriorityGenerator(loadPriorityGenerator);

      //keep the inflated cover for this column
      _coverViews.add(coverView);

      //add this CoverView as a child
      this.addView(coverView);
    }
  }

  /**
   * position must be below the column count, or the list lookup throws.
   */
  public CoverView getCoverView(int position) {
    return _coverViews.get(position);
  }

  public int getNumColumns() {
    return _numColumns;
  }

  public int getCoverWidth() {
    return _coverWidth;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    //lay out the covers side by side, aligned to the bottom minus the vertical spacing
    int left = _paddingLeft;
    for (int i = 0; i < _numColumns; i++) {
      CoverView cv = getCoverView(i);
      final int childLeft = left;
      // Covers are bottom-aligned, with _verticalSpacing left empty beneath them.
      final int childTop = getMeasuredHeight() - cv.getMeasuredHeight() - _verticalSpacing;
      final int childRight = cv.getMeasuredWidth() + left;
      final int childBottom = getMeasuredHeight()  - _verticalSpacing;

      cv.layout(childLeft, childTop, childRight, childBottom);

      // Steps by the computed cover width rather than the child's measured width.
      left+= _coverWidth + _horizontalSpacing;
    }
  }

  /**
   * Cover width example: parent 1000, spacing 20, 3 columns gives (1000 - (2*20 + 20 + 20)) / 3 =
   * 306, using integer division.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    //this cover group wants to be as wide as its parent
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

    //subtract spacing between the covers and padding on each side
    _coverWidth = (parentWidth
      - ((_horizontalSpacing * (_numColumns - 1)) + _paddingLeft + _paddingRight)) / _numColumns;

    if (_coverDimension.width != _coverWidth) {
      //update the portrait width to enable cover previews at the proper width for this device
      _previewProvider.setPortraitWidthToCache(_coverWidth);
    }

    // The row height is the tallest cover, so covers of different heights share one baseline.
    int largestHeight = 0;
    for (int i = 0; i < _numColumns; i++) {
      CoverView cv = getCoverView(i);
      cv.setCoverWidth(_coverWidth);
      // forceLayout makes the cover lay out again at its new width, even when the measure specs
      // are unchanged.
      cv.forceLayout();

      //cover requires a certain height based on width, so only define width
      cv.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

      //measure each cover, then store the largest height found
      if (cv.getMeasuredHeight() > largestHeight) {
        largestHeight = cv.getMeasuredHeight();
      }
    }

    //this CoverGroup will be as wide as its Parent (ListView)
    //but as tall as the largest cover in the group plus padding spacing
    setMeasuredDimension(parentWidth, largestHeight + _verticalSpacing);
  }

}
