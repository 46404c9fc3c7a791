package is.today.restaurants.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one listener behind the folio view's gesture detector. On each down it finds the views under the touch,
 * starting at the root and using screen coordinates, and keeps those that take gestures
 * ({@link HasOnGestureListener}, {@link HasOnDoubleTapListener}, {@link ScaleGestureDetector.OnScaleGestureListener}),
 * innermost first. Each gesture is then offered along that chain:
 * <ul>
 * <li>down, show-press, long-press, fling and up reach every listener; a single tap up goes inward-out until one
 * takes it;</li>
 * <li>a scroll is offered inward-out: each listener may limit it ({@code allowScroll}), tells what it can consume
 * ({@code canScroll}, null meaning "not taken") and consumes it ({@code doScroll}); what is left goes outward. Once
 * an outer listener has moved along an axis, the inner ones get no more of that axis during the gesture;</li>
 * <li>taps and double taps go inward-out until one handles them, otherwise to the unhandled listener (a tap
 * whose single tap up a listener took counts as handled);</li>
 * <li>a pinch goes to the innermost listener that accepts its begin, and that one receives the rest of it.</li>
 * </ul>
 */
@Singleton
public class FolioViewGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	/**
	 * Held weakly: the listener outlives the activity whose view it is.
	 */
	private WeakReference<View> _root = new WeakReference<View>(null);

	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

	// Chains of the current gesture, innermost first
	private final List<OnGestureListener> _gestureChain = new ArrayList<OnGestureListener>();
	private final List<GestureDetector.OnDoubleTapListener> _doubleTapChain = new ArrayList<GestureDetector.OnDoubleTapListener>();
	private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleChain = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();

	/**
	 * The listener that accepted the current pinch.
	 */
	private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

	/**
	 * Whether a listener took the single tap up of the current gesture; its confirmed tap is then handled.
	 */
	private boolean _singleTapTaken = false;

	/**
	 * Per axis, the outermost chain index that has moved during this gesture, or -1.
	 */
	private int _lockX = -1;
	private int _lockY = -1;

	/**
	 * Fractions of a pixel not yet passed on.
	 */
	private float _remainderX = 0f;
	private float _remainderY = 0f;

	@Inject
	public FolioViewGestureListener()
	{
	}

	// region Setup

	/**
	 * The view the hit test starts from.
	 */
	public void setRoot(View root)
	{
		_root = new WeakReference<View>(root);
		if (root != null)
		{
			root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow(View v)
				{
				}

				@Override
				public void onViewDetachedFromWindow(View v)
				{
					// A root that another screen's root has replaced leaves that screen's state alone.
					if (_root.get() != v)
					{
						return;
					}
					_gestureChain.clear();
					_doubleTapChain.clear();
					_scaleChain.clear();
					_scaleTarget = null;
					_unhandledOnDoubleTapListener = null;
				}
			});
		}
	}

	/**
	 * Receives the taps and double taps no view handled.
	 */
	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
	{
		_unhandledOnDoubleTapListener = listener;
	}

	// endregion

	// region Hit test

	/**
	 * Builds the chains for a touch at the given screen position.
	 */
	private void buildChains(float rawX, float rawY)
	{
		_gestureChain.clear();
		_doubleTapChain.clear();
		_scaleChain.clear();
		_scaleTarget = null;
		_singleTapTaken = false;
		_lockX = -1;
		_lockY = -1;
		_remainderX = 0f;
		_remainderY = 0f;

		final View root = _root.get();
		if (root == null || !isTouchable(root) || !UiUtils.childViewHitTest(root, rawX, rawY))
		{
			return;
		}

		final List<View> views = new ArrayList<View>();
		collectViewsUnder(root, rawX, rawY, views);
		for (View view : views)
		{
			if (view instanceof HasOnGestureListener)
			{
				final OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
				if (listener != null)
				{
					_gestureChain.add(listener);
				}
			}
			if (view instanceof HasOnDoubleTapListener)
			{
				final GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
				if (listener != null)
				{
					_doubleTapChain.add(listener);
				}
			}
			if (view instanceof ScaleGestureDetector.OnScaleGestureListener)
			{
				_scaleChain.add((ScaleGestureDetector.OnScaleGestureListener) view);
			}
		}
		DpsLog.v(DpsLogCategory.GESTURE, "Touch at [%f, %f] hits %d views", rawX, rawY, views.size());
	}

	/**
	 * Adds the gesture-taking views under the point, children before their parent and the topmost sibling first.
	 */
	private static void collectViewsUnder(View view, float rawX, float rawY, List<View> out)
	{
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--)
			{
				final View child = group.getChildAt(i);
				if (isTouchable(child) && UiUtils.childViewHitTest(child, rawX, rawY))
				{
					collectViewsUnder(child, rawX, rawY, out);
				}
			}
		}
		if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener || view instanceof ScaleGestureDetector.OnScaleGestureListener)
		{
			out.add(view);
		}
	}

	private static boolean isTouchable(View view)
	{
		return view.getVisibility() == View.VISIBLE || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
	}

	// endregion

	// region Gestures

	@Override
	public boolean onDown(MotionEvent e)
	{
		buildChains(e.getRawX(), e.getRawY());
		boolean handled = false;
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			handled |= listener.onDown(e);
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			listener.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			if (listener.onSingleTapUp(e))
			{
				_singleTapTaken = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			listener.onLongPress(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean handled = false;
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			handled |= listener.onFling(e1, e2, velocityX, velocityY);
		}
		return handled;
	}

	/**
	 * Called by the detector when the last finger lifts.
	 */
	public boolean onUp(MotionEvent e)
	{
		boolean handled = false;
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureChain))
		{
			handled |= listener.onUp(e);
		}
		return handled;
	}

	/**
	 * Passes the scroll inward-out; each listener consumes what it can and the rest goes on.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		_remainderX += distanceX;
		_remainderY += distanceY;
		final int requestX = (int) _remainderX;
		final int requestY = (int) _remainderY;
		_remainderX -= requestX;
		_remainderY -= requestY;
		if (requestX == 0 && requestY == 0)
		{
			return false;
		}

		final OnGestureListener.Vector2D total = new OnGestureListener.Vector2D(requestX, requestY);
		final OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(requestX, requestY);
		final List<OnGestureListener> chain = new ArrayList<OnGestureListener>(_gestureChain);

		// Any listener may limit the scroll before it is applied.
		for (OnGestureListener listener : chain)
		{
			final OnGestureListener.Vector2D allowed = listener.allowScroll(new OnGestureListener.Vector2D(remaining));
			if (allowed != null)
			{
				remaining.x = limit(remaining.x, allowed.x);
				remaining.y = limit(remaining.y, allowed.y);
			}
		}

		boolean handled = false;
		for (int i = 0; i < chain.size() && (remaining.x != 0 || remaining.y != 0); i++)
		{
			final OnGestureListener listener = chain.get(i);
			final OnGestureListener.Vector2D request = new OnGestureListener.Vector2D(i < _lockX ? 0 : remaining.x, i < _lockY ? 0 : remaining.y);
			if (request.x == 0 && request.y == 0)
			{
				continue;
			}
			final OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(request);
			if (descriptor == null)
			{
				continue;
			}
			OnGestureListener.Vector2D consumed = listener.doScroll(request, total, descriptor);
			if (consumed == null)
			{
				consumed = descriptor.consumed;
			}
			if (consumed == null)
			{
				continue;
			}
			final int consumedX = limit(request.x, consumed.x);
			final int consumedY = limit(request.y, consumed.y);
			remaining.x -= consumedX;
			remaining.y -= consumedY;
			if (consumedX != 0)
			{
				_lockX = Math.max(_lockX, i);
				handled = true;
			}
			if (consumedY != 0)
			{
				_lockY = Math.max(_lockY, i);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * The part of value that limit allows: nothing when they point in opposite directions, else the smaller.
	 */
	private static int limit(int value, int limit)
	{
		if (value == 0 || limit == 0 || (value > 0) != (limit > 0))
		{
			return 0;
		}
		return Math.abs(limit) < Math.abs(value) ? limit : value;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapChain))
		{
			if (listener.onSingleTapConfirmed(e))
			{
				return true;
			}
		}
		return _singleTapTaken || (_unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e));
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapChain))
		{
			if (listener.onDoubleTap(e))
			{
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapChain))
		{
			if (listener.onDoubleTapEvent(e))
			{
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e);
	}

	// endregion

	// region Scale

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		_scaleTarget = null;
		for (ScaleGestureDetector.OnScaleGestureListener listener : new ArrayList<ScaleGestureDetector.OnScaleGestureListener>(_scaleChain))
		{
			if (listener.onScaleBegin(detector))
			{
				_scaleTarget = listener;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return _scaleTarget != null && _scaleTarget.onScale(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		if (_scaleTarget != null)
		{
			_scaleTarget.onScaleEnd(detector);
			_scaleTarget = null;
		}
	}

	// endregion
}
