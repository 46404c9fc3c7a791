package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import is.today.restaurants.content.AbstractRenderer;
import is.today.restaurants.content.AssetView;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.ImageOverlay;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.foliomodel.ScalingBehavior;
import is.today.restaurants.image.RefCountedPdfBitmap;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.PdfUtils;

/**
 * Draws an image overlay. With asset scaling it defers to AssetView. Otherwise it positions the
 * bitmap itself from the overlay bounds, crop box and scaling behavior.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {
    private final Background _background = new Background();
    private final boolean _useAssetScaling;
    private final Rect _screenRect;
    private final Rect _cropBox;
    private final Rect _overlayRect;
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;
    
    private final ImageOverlay _overlay;
    private final Article _article;

    /**
     * Constructs an ImageOverlayView from the specified data.
     * 
     * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
     * @param article the Article the overlay belongs to
     * @param overlay The overlay that will be displayed
     * @param asset the Asset that will be displayed
     * @param orientation the orientation that dimensions should be calculated from
     * @param renderer the AbstractRenderer to use when scaling this image
     * @param contentType the content type of this image
     * @param signalFactory a non-null factory instance for generating Signals.
     * @param useAssetScaling Indicates that the asset rather than the window size will be used for content scaling.
     * 
     * @throws IllegalArgumentException if article or overlay is null
     */
    public ImageOverlayView(Context context,
    						Article article,
    						ImageOverlay overlay,
                            Asset asset,
                            Orientation orientation,
                            AbstractRenderer renderer,
                            LoadPriority.ContentType contentType,
                            SignalFactory signalFactory,
                            boolean useAssetScaling) {
    	super(context, asset, renderer, contentType, signalFactory);
    	
    	if (article == null) throw new IllegalArgumentException("Article is null");
        if (overlay == null) throw new IllegalArgumentException("Overlay is null");
        
        _article = article;
    	_overlay = overlay;
        _useAssetScaling = useAssetScaling;

        // In asset-scaling mode all geometry fields stay null. Every override checks
        // _useAssetScaling before touching them.
        if (_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            // Any orientation other than PORTRAIT uses the landscape bounds and asset.
            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            } else {
                _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            }

            // For a raster asset, declared dimensions come from the orientation's asset on the
            // overlay, not from _asset. A missing size is rejected.
            if (_asset instanceof RasterAsset) {
                Asset pdfAsset;
                if (orientation == Orientation.PORTRAIT) {
                    pdfAsset = overlay.portraitAsset;
                } else {
                    pdfAsset = overlay.landscapeAsset;
                }

                if (pdfAsset.size == null) throw new IllegalArgumentException("pdfAsset size is null");
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                // Fits within both axes. Example: overlay 400x300 and asset 800x400 give min(0.5,
                // 0.75) = 0.5.
                _scalingFactorAdjuster = Math.min((float)_overlayDimensions.width / _assetDimensions.width, (float)_overlayDimensions.height / _assetDimensions.height);
            }

            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // Once laid out, the actual view size replaces the overlay bounds used in the
            // constructor.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);
        } else {
            // A newly posted bitmap replaces the drawn one, and the old one is released first.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
    
                // Update to the new instance of the bitmap.
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }
    
            // When scalable, only a bitmap rendered at the current scaling factor (different from
            // the anchor) is drawn. Otherwise the canvas is cleared.
            if (_renderer.isViewportScalable()) {
                // Draw only a bitmap rendered at the current scaling factor.
                if (_canvasBitmap   != null && 
                    _canvasBitmap.getViewport() != null && 
                    !_canvasBitmap.getViewport().isEmpty() &&
                    _scalingFactor != _anchorScalingFactor &&
                    _canvasBitmap.getScalingFactor() == _scalingFactor)
                {
                    // Scale the bitmap to fit the viewport.
                    updateRects(_canvasBitmap.getViewport());
    
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // Clear the canvas!
                    canvas.drawColor(Color.TRANSPARENT);
                }
            } else {
                // With no bitmap yet, the current viewport positions the placeholder area.
                updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());
    
                // Draw in the margins on the overlay.
                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
    
                // Draw our bitmap.
                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    // Scale the bitmap to fit the viewport.
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // Without a bitmap, fill the bitmap area with the PDF background color.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    /**
     * Paints the four margins around the rect. Above and bottom span the full width; left and
     * right cover only the rect's height, so corners are painted once. Example: canvas 100x200
     * with rect (10,20,90,180) gives above (0,0,100,20), bottom (0,180,100,200), left
     * (0,20,10,180), right (90,20,100,180).
     */
    private void paintBackgroundColor(Canvas canvas, Rect canvasBitmapRect, int color) {
        // Fill the margins outside of the given rect.
        _background.above.set(0, 0, canvas.getWidth(), canvasBitmapRect.top);
        _background.bottom.set(0, canvasBitmapRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, canvasBitmapRect.top, canvasBitmapRect.left, canvasBitmapRect.bottom);
        _background.right.set(canvasBitmapRect.right, canvasBitmapRect.top, canvas.getWidth(), canvasBitmapRect.bottom);

        // Fill the paint to the correct color for the section.
        _background.paint.setColor(color);

        // Draw the backgrounds for each subsection of the canvas.
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }

        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }

        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }

        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }
    
    private void updateRects(Rect viewport) {
        // Update the real crop box
        Rect refCountedPdfBitmapCropBox = null;
        if(_canvasBitmap instanceof RefCountedPdfBitmap 
         && _canvasBitmap.getBitmap() != null) {
            refCountedPdfBitmapCropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }

        // Otherwise keep the crop box set in the constructor.
        if(refCountedPdfBitmapCropBox != null && !refCountedPdfBitmapCropBox.isEmpty())
        {
            _cropBox.set(refCountedPdfBitmapCropBox);
        }

        // Calculate the controlling screen rect for geometry.
        // The rect is null when either size is empty, and then the overlay has no area.
        Rect overlayRect = PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()), 
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior,
                _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification);
        if (overlayRect == null) {
            _overlayRect.setEmpty();
        } else {
            _overlayRect.set(overlayRect);
        }

        // Set the general positioning of our bitmap.
        int viewportXPosition = _overlayRect.left;
        int viewportYPosition = _overlayRect.top;
        
        if (viewport != null && !viewport.isEmpty()) {
            // The bitmap never starts before the overlay origin.
            viewportXPosition = Math.max(viewportXPosition, viewport.left);
            viewportYPosition = Math.max(viewportYPosition, viewport.top);
        }
        
        // A scalable PDF bitmap is placed at its own pixel size. Anything else is stretched to the
        // overlay size.
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable() &&  _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            // Size the rect from the bitmap itself.
            _canvasBitmapRect.set(viewportXPosition, 
                    viewportYPosition, 
                    viewportXPosition + _canvasBitmap.getBitmap().getWidth(), 
                    viewportYPosition + _canvasBitmap.getBitmap().getHeight());
        } else {
            // Set the rect to fit our overlay.
            _canvasBitmapRect.set(viewportXPosition, 
                    viewportYPosition,
                    viewportXPosition + _overlayRect.width(),
                    viewportYPosition + _overlayRect.height());
        }
        
        // Snap edges that are within a few pixels of the screen rect.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
            _overlayDimensions.equals(_assetDimensions) &&
            Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
            Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

            _overlayRect.set(_canvasBitmapRect);
        }
    }

    /**
     * Rects and paint are reused across draws to avoid allocating in onDraw.
     */
    private class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
    
        public final Rect left = new Rect();
        public final Rect right = new Rect();

        public final Paint paint = new Paint();
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }
    
    @Override
    public Article getArticle() {
        return _article;
    }
}
