package is.today.restaurants.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame the folio's articles are laid out in. It reports its size changes, because the
 * folio's views can only be built once the real viewport size is known.
 */
public class FolioView extends FrameLayout
{
	/**
	 * Told the new size each time the view's size changes, the first layout included.
	 */
	public interface OnSizeChangedListener
	{
		void onSizeChanged(int w, int h);
	}

	private OnSizeChangedListener _onSizeChangedListener = null;

	public FolioView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (_onSizeChangedListener != null)
		{
			_onSizeChangedListener.onSizeChanged(w, h);
			// Views the listener adds during this layout pass are laid out unmeasured; a pass of their own measures them.
			post(_requestLayout);
		}
	}

	private final Runnable _requestLayout = new Runnable()
	{
		@Override
		public void run()
		{
			requestLayout();
		}
	};
}
