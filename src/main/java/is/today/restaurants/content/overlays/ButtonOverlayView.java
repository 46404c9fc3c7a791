/*
 * Shows a two-state image button overlay whose normal and pressed bitmaps are rendered
 * asynchronously when the lifecycle delegate reports the view near or in view, and released again
 * when it goes far, outside or exits far. Touches do not reach onTouchEvent; a gesture dispatcher
 * fetches the listener through getOnGestureListener or getOnDoubleTapListener, and a tap that does
 * not become a long press, scroll, scale or double tap fires a CLICK on the event signal. The
 * pressed state is saved to the data store on exit-far and restored in the constructor, and match
 * bindings can set it from any thread. Render callbacks, gesture callbacks and lifecycle hooks
 * share the futures, bitmaps and pressed flags below.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayStartTracker;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.AbstractRenderer;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.IBindableOverlayView;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.ButtonOverlay;
import is.today.restaurants.foliomodel.IOverlayBinding;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A view that represents a button overlay.
 */
public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    private final OverlayTracker _tracker;
    private final Article _article;
    private final ButtonOverlay _overlay;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * True when any binding is a MatchOverlayBinding; then onUp and onSingleTapUp leave the button
     * pressed, so the pressed look is driven by handleMatch instead of the finger.
     */
    private final boolean _hasMatchBinding;
    /**
     * Sum of the estimated bitmap sizes of both assets for the chosen orientation, with 0 for a
     * missing asset; reported only for NEAR and IN_VIEW.
     */
    private final int _memoryEstimate;
    private final OverlayBindingActionService _bindingService;
    private final SignalFactory _signalFactory;
    private final RendererFactory _rendererFactory;
    private final ThreadUtils _threadUtils;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    private Orientation _orientation;
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Non-null while a render is in flight or finished; loadAssets checks it so a second render is
     * not started, and unloadAssets cancels and clears it.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set by the render callback when both bitmaps arrive while the view has no handler;
     * compareAndSet in onAttachedToWindow consumes it so the drawable is built once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Pressed state at the start of the current gesture, restored when the gesture turns into a
     * scroll, scale or double tap, and used to skip tracking for an already pressed button.
     */
    private boolean _isPressedBeforeOnDown = false;
    /**
     * Once true, onUp no longer dispatches a CLICK for this gesture.
     */
    private boolean _gestureHandled;
    /**
     * Mirror of the last value given to setPressed, read by onWindowFocusChanged because the
     * superclass may alter the pressed state there.
     */
    private boolean _pressed;

    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    /* package */ ButtonOverlayView(Article article,
                                    ButtonOverlay overlay,
                                    IOverlayDataStore dataStore,
                                    Context context,
                                    Orientation orientation,
                                    OverlayBindingActionService bindingService,
                                    RendererFactory rendererFactory,
                                    SignalFactory signalFactory,
                                    ThreadUtils threadUtils,
                                    BitmapUtils bitmapUtils) {
        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // A null bindings list counts as having no match binding; the scan stops at the first
        // match.
        boolean hasMatch = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatch = true;
                    break;
                }
            }
        }

        _hasMatchBinding = hasMatch;

        setBackgroundColor(Color.TRANSPARENT);

        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Only LANDSCAPE selects the landscape assets; every other orientation uses the portrait
        // ones.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A renderer exists only for a present asset; a missing asset is never loaded, and
        // allBitmapsAreLoaded treats it as satisfied.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(dataStore);

        // Set up a lifecycle delegate that will start loading before the user can see the view
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int index, WindowLocation location) {
                // onNear and onInView both call loadAssets; the second call only refreshes the
                // load priority because the futures already exist.
                super.onNear(index, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int index, WindowLocation location) {
                // Assets are released before the superclass handles the transition, so the ready
                // state is already NONE by then.
                unloadAssets();
                super.onFar(index, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Saving the pressed state here lets a view built later for the same overlay
                // restore it from the store captured from the constructor argument.
                storeIntoDataStore(dataStore);

                super.onExitFar();
            }
        };

        // Restore the pressed state right now to ensure that it's available in case someone
        // performs some action on the view...
        restoreFromDataStore(dataStore);

        // Example: if only the up asset exists, downStateMem is 0 and the estimate equals the up
        // bitmap's estimated size.
        final int downStateMem = _downStateAsset == null
                ? 0
                : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height);

        final int upStateMem = _upStateAsset == null
                ? 0
                : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height);

        _memoryEstimate = downStateMem + upStateMem;
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;

                setPressed(true);

                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the button stays pressed after release until handleMatch
                // says otherwise.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                // At most one CLICK per gesture, and none if a long press, scroll, double tap or
                // scale already set the flag.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                // Mirrors the condition in onDown so every trackStart is paired with one
                // trackStop.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D move) {
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // ignore, override default behavior
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // ignore, override default behavior
    }

    private void loadAssets() {
        // Already loaded bitmaps mark the content ready at once without rendering again.
        if (allBitmapsAreLoaded()) {
            // We already have our stuff loaded
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                // The priority is passed on even when a render is already running, so moving from
                // near to in view can raise it.
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // Relies on the declaration order of LifecycleState: a state declared before NEAR
                // means the view moved away during rendering, so the bitmap is released instead of
                // kept.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // Too far away!
                    result.release();
                    return;
                }

                // The renderer identity decides which slot receives the bitmap.
                if (renderer == _downStateRenderer) {
                    _downStateBitmap = result;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = result;
                }

                // Do we have everything loaded now?
                if (allBitmapsAreLoaded()) {
                    // With a handler the drawable is rebuilt on the view's thread via post;
                    // otherwise the rebuild waits for onAttachedToWindow.
                    if (getHandler() != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    } else {
                        _updateDrawableOnAttach.set(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * Example: with no down asset and the up bitmap loaded, this returns true.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
    }

    private void updateDrawable() {
        // StateListDrawable uses the first entry whose states match, so the pressed entry must be
        // added before the empty wildcard, which would otherwise match pressed as well.
        StateListDrawable drawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(new int[0], new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(drawable);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Always reports false and changes nothing.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Returning false consumes no touch here; gestures arrive through the listener instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared first so the bitmaps released below are no longer drawn.
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }

        // The renderer is cancelled as well as its future, and the futures and bitmaps are nulled
        // so the next loadAssets starts fresh renders.
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }

        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }

        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }

        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Memory is only reported while near or in view, because bitmaps are released at far or outside.
        switch (state) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        // The value stored is a Boolean, which is the only type restoreFromDataStore accepts.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object data = dataStore.retrieveDataForOverlay(getData());
        // Null or non-Boolean data leaves the pressed state unchanged.
        if (data instanceof Boolean) {
            Boolean pressed = (Boolean) data;
            setPressed(pressed);
        }
    }

    //region IBindableOverlayView
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // Do nothing
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // Do nothing
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
        // Only the "selected" attribute is handled, and it maps to the pressed state.
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(isMatch);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }
    //endregion

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        // The event carries its type and this view as source and goes to every subscriber of the
        // event signal.
        Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    /**
     * The superclass may change the pressed state when focus changes, so the saved value is read
     * first and applied again afterwards.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Get the real pressed state
        boolean pressed = _pressed;

        super.onWindowFocusChanged(hasWindowFocus);

        // Restore our own pressed state
        setPressed(pressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Every pressed change in this class goes through here, keeping _pressed equal to the last
        // requested value.
        super.setPressed(pressed);

        // Keep track of this internally
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // Sets the state immediately on the main thread; from any other thread it is posted to the
        // view's message queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
