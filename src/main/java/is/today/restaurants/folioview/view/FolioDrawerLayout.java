package is.today.restaurants.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;

/*
 * FolioDrawerLayout - The goal of this class is to override
 * DrawerLayout.onTouchEvent() onInterceptTouchEvent() to prevent
 * touch events from passing through to the children while the drawer is in use.
 */
public class FolioDrawerLayout extends DrawerLayout
{
    private DpsDrawerListener _drawerListener = null;

    /**
     * Computed once at class load in pixels, so MainApplication.getAppContext() must be set before
     * this class is first used.
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.carousel_width));

    // force this view to consume all remaining gesture after the initial swipe open
    // count from touchDown to ACTION_UP
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    public void openDrawer(int gravity)
    {
        super.openDrawer(gravity);

        // Requires setDrawerListener to have been called first, or this throws
        // NullPointerException. onDrawerOpening fires only for programmatic opens through this
        // method, not for swipe opens.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerLayout.DrawerListener listener)
    {
        super.setDrawerListener(listener);
        // The listener must be a DpsDrawerListener, or this cast throws ClassCastException.
        _drawerListener = (DpsDrawerListener) listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        // A down event whose raw screen x falls within the carousel width starts a gesture that
        // this view owns until it ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD)
        {
            _forceConsumeGesture = true;
        }

        if (_forceConsumeGesture || this.isDrawerVisible(Gravity.LEFT))
        {
            // Only UP or CANCEL ends the forced gesture, clearing the flag so the next down is
            // judged anew.
            result = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            _forceConsumeGesture = !result;

            super.onTouchEvent(event);

            // consume the rest of the gesture
            return true;
        }

        // Always false here; touches outside a forced gesture with the drawer hidden are not
        // consumed.
        return result;
    }

    // only intercept touches while the left drawer is visible.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Children receive touches unless the left drawer is at least partly visible.
        if (!this.isDrawerVisible(Gravity.LEFT))
        {
            // Let touches pass through to the children.
            return false;
        }
        else
        {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // DrawerLayout throws IllegalArgumentException unless measured EXACTLY, so the incoming
        // size is kept and the mode is forced. For example, AT_MOST 1080 becomes EXACTLY 1080.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(widthMeasureSpec),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(heightMeasureSpec),
                        MeasureSpec.EXACTLY));
    }

    /**
     * Subclasses get onDrawerOpening right after super.openDrawer(gravity) returns.
     */
    public abstract static class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener
    {
        public abstract void onDrawerOpening(int gravity);
    }
}
