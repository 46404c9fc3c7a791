/*
 * Keeps the preview provider's memory and disk caches aligned with the part of a CoverGridView
 * that is on screen. Scroll and layout changes feed updateCachingWindows, which gathers the folios
 * in a band of grid entries around the visible range and hands them to FolioPreviewProvider. The
 * memory band follows every change of the first visible position. The much wider disk band moves
 * only after that position shifts by half its width, and a layout change resets both so they are
 * rebuilt. Each grid item is treated as a list of folios.
 */
package is.today.restaurants.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {

    /**
     * Window sizes count grid entries, not folios. The disk band is rebuilt once the first visible
     * position moves by at least 250 entries from where it was last rebuilt.
     */
    private static final int IN_MEMORY_WINDOW = 8;
    private static final int ON_DISK_WINDOW = 500;
    private static final int ON_DISK_WINDOW_UPDATE_THRESHOLD = ON_DISK_WINDOW / 2;

    private final FolioPreviewProvider _previewProvider;

    private final CoverGridView _view;

    /**
     * -1 means no window has been sent yet, which forces the next update.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        // Set once here, giving portrait previews the higher prefetch priority.
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty grid or no visible rows leaves both windows untouched.
        if (visibleItemCount <= 0 || totalItemCount <= 0) {
            return;
        }

        if (_lastMemoryUpdatePosition != firstVisibleItem) {
            int start = Math.max(0, firstVisibleItem - IN_MEMORY_WINDOW);
            // Example: with first visible entry 20, 4 visible and 100 entries, the memory window
            // is entries 12 to 31. Near the end of the grid, the upper bound is clamped to the
            // last entry.
            int end = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + (visibleItemCount - 1) + IN_MEMORY_WINDOW));

            List<Folio> newFolios = new ArrayList<Folio>(end - start + 1);

            for (int i = start; i <= end; i++) {
                // Null entries are skipped, and the folios of all entries in the range are
                // flattened into one list.
                List<Folio> foliosInEntry = (List<Folio>) _view.getItemAtPosition(i);

                if (foliosInEntry != null) {
                    newFolios.addAll(foliosInEntry);
                }
            }

            _previewProvider.setFoliosToCacheInMemory(newFolios);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", start, end);
            _lastMemoryUpdatePosition = firstVisibleItem;
        }

        // Example: after a rebuild at position 0, scrolling to 249 keeps the disk window. At 250
        // it is rebuilt, covering entries 0 to 753 when 4 rows are visible and there are 1000
        // entries.
        if (_lastDiskUpdatePosition == -1 || (Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= ON_DISK_WINDOW_UPDATE_THRESHOLD)) {
            int start = Math.max(0, firstVisibleItem - ON_DISK_WINDOW);
            int end = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + (visibleItemCount - 1) + ON_DISK_WINDOW));

            List<Folio> newFolios = new ArrayList<Folio>(end - start + 1);

            for (int i = start; i <= end; i++) {
                List<Folio> foliosInEntry = (List<Folio>) _view.getItemAtPosition(i);

                if (foliosInEntry != null) {
                    newFolios.addAll(foliosInEntry);
                }
            }

            _previewProvider.setFoliosToCacheOnDisk(newFolios);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", start, end);
            _lastDiskUpdatePosition = firstVisibleItem;            
        }
    }

    /**
     * Resetting both markers makes the next update resend both windows even if the position has
     * not changed.
     */
    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        // This count is zero when no position is visible, and then nothing is updated.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;

        if (visibleItemCount > 0) {
            // A layout change can alter the entry count or the visible range without any scroll,
            // so both windows are forced to refresh.
            this.invalidateCurrentCachingWindow();
            this.updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount,
                    _view.getAdapter().getCount());
        }
    }
}
