package is.today.restaurants.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.widget.ProgressBar;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.FolioPurchase;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.library.preview.PreviewDescriptor;
import is.today.restaurants.library.preview.PreviewLoadPriority;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.purchasing.PurchasingActivity;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * One cover of the library grid, the root of layout/cover_view: the folio's portrait preview, its
 * title, a line with its state or price, and a progress bar while it downloads. Its height follows
 * its width: the preview keeps the folio's target aspect ratio (1.777 without one) and the text
 * rows go below it.
 *
 * A tap does what the folio's state allows: resume a paused or failed download, update it when the
 * server has a newer version, view it when it is installed or viewable, download it when it can be
 * downloaded, or buy it; downloads and updates go through the metered-connection warning. A
 * long press archives an installed folio after the user confirms. A folio downloaded from here is
 * opened once it becomes viewable when FolioOpenController allows auto-opening.
 *
 * A null folio leaves the slot empty. Signals hold their handlers weakly, so every handler is a
 * field of this view.
 */
public class CoverView extends FrameLayout {

    // region Constants

    /**
     * Height over width of a preview whose folio has no target dimensions, as in PreviewDescriptor.
     */
    private static final double DEFAULT_ASPECT_RATIO = 1.777;

    // endregion

    // region Members

    @Inject FolioPreviewProvider _previewProvider;
    @Inject OperationFactory _operationFactory;
    @Inject FolioOpenController _folioOpenController;
    @Inject AlertUtils _alertUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    private ImageView _previewView;
    private ProgressBar _progressBar;
    private CoverTextView _titleView;
    private CoverTextView _stateView;

    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;
    private int _coverWidth = 0;
    private Folio _folio = null;

    /**
     * The download whose progress is shown, while one runs on the folio.
     */
    private BaseFolioDownload<?> _download = null;

    /**
     * The folio whose download was started from this cover, to open once it is viewable.
     */
    private Folio _autoOpenFolio = null;

    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    private RefCountedBitmap _previewBitmap = null;

    /**
     * What the shown or loading preview was asked for; null when a new request is needed.
     */
    private PreviewDescriptor _previewDescriptor = null;
    private int _previewVersion = 0;

    // endregion

    // region Constructors

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        Drawable selector = attributes.getDrawable(R.styleable.CoverView_selector);
        attributes.recycle();
        // Drawn over the cover, in the pressed and focused states of this view.
        if (selector != null) {
            setForeground(selector);
        }

        setOnClickListener(_clickListener);
        setOnLongClickListener(_longClickListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _stateView = (CoverTextView) findViewById(R.id.cover_state);
    }

    // endregion

    // region Public API

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator) {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * The width the preview is asked for; CoverGroup sets it before measuring this view.
     */
    public void setCoverWidth(int coverWidth) {
        if (coverWidth != _coverWidth) {
            _coverWidth = coverWidth;
            loadPreview();
        }
    }

    /**
     * Shows folio, or an empty slot for null.
     */
    public void setFolio(Folio folio) {
        if (folio != _folio) {
            if (_folio != null) {
                _folio.getChangedSignal().remove(_folioChangedHandler);
            }
            _folio = folio;
            if (_folio != null) {
                _folio.getChangedSignal().add(_folioChangedHandler);
            }

            cancelPreview();
            showPreview(null);
            _previewDescriptor = null;
            requestLayout();
        }

        setVisibility(folio == null ? INVISIBLE : VISIBLE);
        refresh();
    }

    // endregion

    // region View Overrides

    /**
     * The preview's height comes from the width given, which CoverGroup makes exact.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams previewParams = _previewView.getLayoutParams();
        int previewHeight = getPreviewHeight(MeasureSpec.getSize(widthMeasureSpec));
        if (previewParams.height != previewHeight) {
            previewParams.height = previewHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_folio != null) {
            _folio.getChangedSignal().add(_folioChangedHandler);
            refresh();
        }
    }

    /**
     * Lets go of the preview and the signals; attaching again binds the folio anew.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (_folio != null) {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        bindDownload(null);
        cancelPreview();
        showPreview(null);
        _previewDescriptor = null;
        super.onDetachedFromWindow();
    }

    // endregion

    // region State

    /**
     * Brings the text, the progress bar, the watched download and the preview up to the folio's
     * current state. Runs on the UI thread.
     */
    private void refresh() {
        Folio folio = _folio;
        if (folio == null) {
            bindDownload(null);
            _titleView.setText(null);
            _stateView.setText(null);
            return;
        }

        Operation<?> operation = folio.getCurrentStateChangingOperation();
        bindDownload(operation instanceof BaseFolioDownload ? (BaseFolioDownload<?>) operation : null);

        _titleView.setText(folio.getMagazineTitle() + " " + folio.getFolioNumber());
        _stateView.setText(getStateText(folio, operation));
        if (operation != null) {
            _stateView.setDarkColor();
        }
        else if (folio.isInstalled() && !folio.canUpdate()) {
            _stateView.setDefaultColor();
        }
        else {
            _stateView.setHighlightColor();
        }
        showProgress();

        if (_autoOpenFolio == folio && folio.isViewable()) {
            _autoOpenFolio = null;
            if (_folioOpenController.canAutoOpenFolio(folio)) {
                start(_operationFactory.createViewFolio(null, folio));
            }
        }

        loadPreview();
    }

    private String getStateText(Folio folio, Operation<?> operation) {
        Context context = getContext();
        if (operation instanceof BaseFolioDownload) {
            return context.getString(isStopped(operation) ? R.string.cover_state_paused : R.string.cover_state_downloading);
        }
        if (operation instanceof FolioPurchase) {
            return context.getString(R.string.cover_state_purchasing);
        }
        if (operation instanceof FolioArchive) {
            return context.getString(R.string.cover_state_archiving);
        }
        if (operation != null) {
            return null;
        }
        if (folio.canUpdate()) {
            return context.getString(R.string.cover_state_update);
        }
        if (folio.isInstalled() || folio.isViewable()) {
            return context.getString(R.string.cover_state_view);
        }
        if (folio.canDownload()) {
            return context.getString(R.string.cover_state_download);
        }
        if (folio.canPurchase()) {
            String price = folio.getPrice();
            return price != null && price.length() > 0 ? price : context.getString(R.string.cover_state_buy);
        }
        return null;
    }

    /**
     * Watches download's progress and state, dropping the one watched before.
     */
    private void bindDownload(BaseFolioDownload<?> download) {
        if (download == _download) {
            return;
        }
        if (_download != null) {
            _download.getProgressSignal().remove(_downloadProgressHandler);
            _download.getStateChangeSignal().remove(_downloadStateHandler);
        }
        _download = download;
        if (_download != null) {
            _download.getProgressSignal().add(_downloadProgressHandler);
            _download.getStateChangeSignal().add(_downloadStateHandler);
        }
    }

    private void showProgress() {
        BaseFolioDownload<?> download = _download;
        if (download == null) {
            _progressBar.setVisibility(GONE);
            return;
        }

        FolioDownloadProgress progress = download.getProgress();
        long total = progress != null ? progress.getTotalBytes() : 0;
        if (total > 0) {
            _progressBar.setIndeterminate(false);
            _progressBar.setProgress((int) (100 * progress.getBytesDownloaded() / total));
        }
        else {
            _progressBar.setIndeterminate(true);
        }
        _progressBar.setVisibility(VISIBLE);
    }

    private static boolean isStopped(Operation<?> operation) {
        OperationState state = operation.getState();
        return state == OperationState.PAUSED || state == OperationState.FAILED;
    }

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            _threadUtils.runOnUiThread(_refreshRunnable);
        }
    };

    /**
     * A paused or failed download changes the state line.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> download) {
            _threadUtils.runOnUiThread(_refreshRunnable);
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> download) {
            _threadUtils.runOnUiThread(_progressRunnable);
        }
    };

    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            showProgress();
        }
    };

    // endregion

    // region Actions

    private final OnClickListener _clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onTap();
        }
    };

    private final OnLongClickListener _longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final Folio folio = _folio;
            if (folio == null || !folio.canArchive()) {
                return false;
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.cover_archive_title)
                    .setMessage(getContext().getString(R.string.cover_archive_message, folio.getMagazineTitle()))
                    .setPositiveButton(R.string.cover_archive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (folio.canArchive()) {
                                start(_operationFactory.createFolioArchive(folio));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
    };

    /**
     * The tap's action for the folio's state, checked in this order.
     */
    private void onTap() {
        final Folio folio = _folio;
        if (folio == null) {
            return;
        }

        final Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload) {
            if (isStopped(operation)) {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                    @Override
                    public void run() {
                        operation.resume();
                    }
                }, null);
            }
            else if (folio.isViewable()) {
                start(_operationFactory.createViewFolio(null, folio));
            }
        }
        else if (operation != null) {
            DpsLog.d(DpsLogCategory.LIBRARY_VIEW, "Tap on %s ignored while %s runs.", folio, operation);
        }
        else if (folio.canUpdate()) {
            _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                @Override
                public void run() {
                    start(_operationFactory.createFolioUpdate(folio));
                }
            }, null);
        }
        else if (folio.isInstalled() || folio.isViewable()) {
            start(_operationFactory.createViewFolio(null, folio));
        }
        else if (folio.canDownload()) {
            _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                @Override
                public void run() {
                    _autoOpenFolio = folio;
                    start(_operationFactory.createFolioDownload(folio));
                }
            }, null);
        }
        else if (folio.canPurchase()) {
            if (getContext() instanceof PurchasingActivity) {
                start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
            }
            else {
                DpsLog.w(DpsLogCategory.LIBRARY_VIEW, "Cannot buy %s outside a purchasing activity.", folio);
            }
        }
    }

    private void start(Operation<?> operation) {
        try {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start of %s", operation);
        }
    }

    // endregion

    // region Preview

    private int getPreviewHeight(int width) {
        if (width <= 0) {
            return 0;
        }
        if (_folio != null) {
            return new PreviewDescriptor(_folio, Orientation.PORTRAIT, width).dimensions.height;
        }
        return (int) (width * DEFAULT_ASPECT_RATIO);
    }

    /**
     * Asks for the folio's portrait preview at the cover width, unless it is already shown or on
     * its way at the folio's current preview version.
     */
    private void loadPreview() {
        if (_folio == null || _coverWidth <= 0) {
            return;
        }

        PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        int version = _folio.getPortraitPreviewVersion();
        if (descriptor.equals(_previewDescriptor) && version == _previewVersion) {
            return;
        }

        // The shown preview stays until the new one arrives.
        cancelPreview();
        _previewDescriptor = descriptor;
        _previewVersion = version;
        _previewFuture = _previewProvider.getPreviewFuture(descriptor,
                _loadPriorityGenerator != null ? _loadPriorityGenerator.getNext() : null);
        _previewFuture.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(_previewFuture);
    }

    private void cancelPreview() {
        if (_previewFuture != null) {
            _previewFuture.getDoneSignal().remove(_previewDoneHandler);
            _previewFuture.cancel(false);
            _previewFuture = null;
        }
    }

    /**
     * Shows bitmap, which this view holds a reference of, and releases the one shown before.
     */
    private void showPreview(RefCountedBitmap bitmap) {
        RefCountedBitmap previous = _previewBitmap;
        _previewBitmap = bitmap;
        _previewView.setImageBitmap(bitmap != null ? bitmap.getBitmap() : null);
        if (previous != null) {
            previous.release();
        }
    }

    /**
     * The fulfiller holds the bitmap only during this dispatch, so it is retained here, before
     * going to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
            future.getDoneSignal().remove(this);

            RefCountedBitmap bitmap = null;
            if (!future.isCancelled()) {
                try {
                    bitmap = future.get();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Preview of %s failed.", future.getDescriptor());
                }
            }
            if (bitmap != null) {
                bitmap.retain();
            }

            final RefCountedBitmap retained = bitmap;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPreviewDone(future, retained);
                }
            });
        }
    };

    private void onPreviewDone(FolioPreviewProvider.RequestFuture future, RefCountedBitmap bitmap) {
        if (future != _previewFuture) {
            // Replaced or cancelled meanwhile.
            if (bitmap != null) {
                bitmap.release();
            }
            return;
        }

        _previewFuture = null;
        if (bitmap != null) {
            showPreview(bitmap);
        }
        else {
            // Ask again on the next refresh.
            _previewDescriptor = null;
        }
    }

    // endregion
}
