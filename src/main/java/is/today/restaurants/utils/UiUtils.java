/*
 * Static Android view helpers. They convert dp and sp to pixels, post invalidation and visibility
 * changes, hit-test a view against screen coordinates, and clip a child rectangle to a parent's
 * visible rectangle in parent-relative coordinates.
 */
package is.today.restaurants.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {

    public static int dpToPx(DisplayMetrics displayMetrics, float dp) {
        // Scales by horizontal dpi over DENSITY_DEFAULT (160) and rounds; xdpi 320 and 10 dp give
        // 20 px.
        return Math.round(displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int spToPx(DisplayMetrics displayMetrics, float sp) {
        return Math.round(displayMetrics.scaledDensity  * sp);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.postInvalidateOnAnimation();
        else
            view.postInvalidate();
    }

    public static void postVisibility(final View view, final int visibility) {
        // On the main thread the change applies immediately; from any other thread it is posted so
        // it runs on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            view.setVisibility(visibility);
        else
        {
            view.post(new Runnable() {
                public void run() {
                    view.setVisibility(visibility);
                }
             });
        }
    }
    
    /**
     * x and y must be screen coordinates and are truncated to int. Rect.contains includes the left
     * and top edges but not the right and bottom.
     */
    public static boolean childViewHitTest(View childView, float x, float y){
    	Rect rect = new Rect();
    	int[] coordinates = new int[2];
    	childView.getLocationOnScreen(coordinates);
    	int left = coordinates[0];
    	int right = left + childView.getWidth();
    	int top = coordinates[1];
    	int bottom = top + childView.getHeight();
    	rect.set(left, top, right, bottom);
    	
    	return rect.contains((int)x, (int)y);
    }
    
    public static void setChildViewportRectRelativeToParentViewportRect(Rect parentVisibleViewport, Rect childViewport, Rect outChildVisibleViewport) {

        if (outChildVisibleViewport == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }
        if (childViewport == null) {
            outChildVisibleViewport.set(0, 0, 0, 0);
            return;
        }

        boolean intersection = outChildVisibleViewport.setIntersect(childViewport, parentVisibleViewport);

        if (intersection) {
            // Moves the result into parent coordinates. Example: parent (100,100,500,500) and
            // child (400,50,600,300) intersect at (400,100,500,300), which becomes
            // (300,0,400,200).
            outChildVisibleViewport.offset(-parentVisibleViewport.left, -parentVisibleViewport.top);
        } else {
            outChildVisibleViewport.set(0, 0, 0, 0);
        }
    }
}
