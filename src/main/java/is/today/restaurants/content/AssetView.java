package is.today.restaurants.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows one rendered asset: a raster or PDF page, or an image overlay. While the view is near or in
 * view it renders its bitmap through its renderer, by the load priority of its lifecycle delegate;
 * when it moves far or outside it cancels the render and releases the bitmap. A viewport scalable
 * renderer draws only the visible part of the asset, and only while the asset is zoomed beyond its
 * anchor scale.
 * <p/>
 * Bitmaps are handed over on the UI thread: a finished render is posted into _postedBitmap, and
 * onDraw moves it to _canvasBitmap before drawing it.
 */
@SuppressLint("ViewConstructor")
public class AssetView extends View implements IContent, IScalableContent {

    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject ThreadUtils _threadUtils;

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Multiplies every scaling factor given to this view, for content drawn smaller or larger than
     * the asset's declared size (an overlay fitted into its bounds, say).
     */
    protected float _scalingFactorAdjuster = 1;
    protected float _scalingFactor = 1;
    protected float _anchorScalingFactor = 1;

    /** The last bitmap rendered and not yet drawn. Only touched on the UI thread. */
    protected RefCountedBitmap _postedBitmap = null;
    /** The bitmap drawn. Only touched on the UI thread. */
    protected RefCountedBitmap _canvasBitmap = null;
    /** Where onDraw draws the bitmap, in view coordinates. */
    protected final Rect _canvasBitmapRect = new Rect();
    /** The visible part of the scaled asset, as last given to setViewportWhenScaled. */
    protected final Rect _currentViewport = new Rect();

    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Counts renders started and unloads. A render whose number is no longer current when it
     * finishes is released instead of shown.
     */
    private int _renderGeneration = 0;
    private boolean _renderPending = false;

    public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _asset = asset;
        _renderer = renderer;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                load();
            }

            @Override
            public void onNear(int numWindowsNear, WindowLocation loc) {
                super.onNear(numWindowsNear, loc);
                load();
            }

            @Override
            public void onFar(int numWindowsNear, WindowLocation loc) {
                unload();
                super.onFar(numWindowsNear, loc);
            }

            @Override
            public void onOutside() {
                unload();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unload();
                _renderer.unload();
                super.onExitFar();
            }
        };
    }

    // region Loading

    private boolean isLoadable() {
        final IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        return state == IContentLifecycle.LifecycleState.NEAR || state == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    /**
     * A viewport scalable renderer has something to render only while the asset is zoomed.
     */
    private boolean needsBitmap() {
        return !_renderer.isViewportScalable() || (_scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty());
    }

    private void load() {
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        if (_postedBitmap != null || _canvasBitmap != null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else if (!_renderPending && needsBitmap()) {
            render();
        }
    }

    /**
     * Drops what is rendered or rendering, then renders again if the view is near or in view.
     */
    private void reload() {
        if (isLoadable()) {
            unload();
            if (needsBitmap()) {
                render();
            }
        }
    }

    private void render() {
        final int generation = ++_renderGeneration;
        _renderPending = true;
        _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRendered(generation, result);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                if (t instanceof OutOfMemoryError) {
                    _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
                } else if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.RENDERER, "Cannot render %s: %s", _renderer, t);
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == _renderGeneration) {
                            _renderPending = false;
                        }
                    }
                });
            }
        });
    }

    private void onRendered(int generation, RefCountedBitmap result) {
        if (generation != _renderGeneration || !isLoadable()) {
            // Unloaded or superseded while rendering.
            if (result != null) {
                result.release();
            }
            return;
        }
        _renderPending = false;
        if (result == null) {
            return;
        }
        if (_postedBitmap != null) {
            _postedBitmap.release();
        }
        _postedBitmap = result;
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Cancels the render and releases the bitmaps.
     */
    private void unload() {
        _renderGeneration++;
        _renderPending = false;
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
        }
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    // endregion

    // region Scaling

    @Override
    public void setScalingFactor(float scale, float relativeScale, Rect viewportRectWhenScaled, boolean forceRefresh) {
        final float anchorScalingFactor = scale * _scalingFactorAdjuster;
        final float scalingFactor = relativeScale * _scalingFactorAdjuster;
        final boolean anchorChanged = anchorScalingFactor != _anchorScalingFactor;
        final boolean scaleChanged = anchorChanged || scalingFactor != _scalingFactor;

        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
        _renderer.setScalingFactor(anchorScalingFactor, scalingFactor);

        if (_renderer.isViewportScalable()) {
            if (viewportRectWhenScaled != null && !viewportRectWhenScaled.isEmpty()) {
                _currentViewport.set(viewportRectWhenScaled);
                _renderer.setViewport(viewportRectWhenScaled);
            }
            if (scaleChanged || forceRefresh) {
                reload();
            }
        } else if (anchorChanged) {
            // The whole asset is rendered at the anchor scale.
            reload();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewableImageRect, boolean forceRefresh) {
        if (!_renderer.isViewportScalable() || viewableImageRect == null || viewableImageRect.isEmpty()) {
            return;
        }
        if (forceRefresh || !viewableImageRect.equals(_currentViewport)) {
            _currentViewport.set(viewableImageRect);
            _renderer.setViewport(viewableImageRect);
            reload();
        }
    }

    // endregion

    // region Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            return;
        }

        if (_renderer.isViewportScalable()) {
            // The bitmap covers its viewport of the asset scaled by its own factor; one rendered
            // for another zoom is not drawn.
            final Rect viewport = _canvasBitmap.getViewport();
            if (viewport == null || viewport.isEmpty() || _scalingFactor == _anchorScalingFactor
                    || _canvasBitmap.getScalingFactor() != _scalingFactor) {
                return;
            }
            _canvasBitmapRect.set(viewport);
        } else {
            // The whole asset, scaled to the view.
            _canvasBitmapRect.set(0, 0, getWidth(), getHeight());
        }
        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _paint);
    }

    // endregion

    // region IContent

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * The bitmap is held only near or in view: the whole asset, or for a viewport scalable renderer
     * the visible part of it.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState pessimisticMemoryEstimateAssumingLifecycleState) {
        switch (pessimisticMemoryEstimateAssumingLifecycleState) {
            case NEAR:
            case IN_VIEW:
                if (_renderer.isViewportScalable()) {
                    return _bitmapUtils.getEstimatedBitmapSizeInBytes(_currentViewport.width(), _currentViewport.height());
                }
                return _asset.size == null ? 0 : _bitmapUtils.getEstimatedBitmapSizeInBytes(_asset.size.width, _asset.size.height);
            default:
                return 0;
        }
    }

    // endregion
}
