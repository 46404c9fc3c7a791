package is.today.restaurants.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Receives gesture callbacks named after GestureDetector's, plus a two-step scroll in which
 * canScroll reports what may be consumed and doScroll is handed that descriptor.
 */
public interface OnGestureListener {
    /**
     * Allows the listener to limit a requested scroll before it is applied
     * 
     * @param request The requested scroll distances
     * @return The scroll distances that are allowed
     */
    public Vector2D allowScroll(Vector2D request);
    
    /**
     * Notified when the user touches down. {@see GestureDetector#onDown}
     * 
     * @param e The motion event
     */
    public boolean onDown(MotionEvent e);
    
    /**
     * Notified when the user performs touch down and lifts his finger without it being
     * a long press or scrolling. {@see GestureDetector#onSingleTapUp}
     * 
     * @param e The motion event
     */
    public boolean onSingleTapUp(MotionEvent e);
    
    /**
     * {@see GestureDetector#onLongPress}
     * @param e The motion event
     */
    public void onLongPress(MotionEvent e);
    
    /**
     * {@see GestureDetector#onShowPress}
     *  
     * @param e The motion event
     */
    public void onShowPress(MotionEvent e);
    
    /**
     * Notified when the user performs a fling. {@see GestureDetector#onFling}
     * 
     * @param v0 Down point
     * @param v1 Up point
     * @param velocityX
     * @param velocityY
     */
    public boolean onFling(MotionEvent v0, MotionEvent v1,
            float velocityX, float velocityY);
    
    /**
     * Notified when the user lifts their finger
     * 
     * @param e The motion event
     */
    public boolean onUp(MotionEvent e);
    
    /**
     * Determines how much of a requested scroll can be consumed, e.g. limiting the
     * range of motion to keep it within scrollable boundaries.
     * 
     * @param request The request from the user how much scrolling is to be allowed, defined as the
     *      X and Y distances of the scroll gesture
     * @return How much consumption, in pixels, is allowed toward the original request
     */
    public ScrollDescriptor canScroll(Vector2D request);
    
    /**
     * Notified when the user is engaged in a scrolling motion. This does the scroll
     * 
     * @param request The requested scroll distances
     * @param totalDistanceSetForScroll The total distance set for the scroll
     * @param result The descriptor returned by canScroll
     * @return Response amount to "consume" (for another definition: "to allow"), in pixels
     */
    public Vector2D doScroll(Vector2D request, Vector2D totalDistanceSetForScroll, ScrollDescriptor result);
    
    /**
     * Called when the gesture is cancelled.
     */
    public void onCancel();
    
    /**
     * Describes how much of a requested scroll can be consumed
     * 
     */
    public class ScrollDescriptor
    {
        /** How much can be consumed in the desired directions. Note that they could differ: one might allow
         * normal scrolling within its range, while the other is restricted
         */
        public Vector2D consumed = new Vector2D(0, 0);
        
        /**
         * How much to move by along each dimension
         */
        public Vector2D delta = new Vector2D(0, 0);
    }
    
    /**
     * Inherits Point's public, mutable x and y, so whoever receives a vector can alter it; the
     * copy constructor gives an independent instance.
     */
    public class Vector2D extends Point
    {
        public Vector2D(int x, int y)
        {
            super(x, y);
        }
        
        public Vector2D(Vector2D proto)
        {
            super(proto.x, proto.y);
        }
    }
    
    /**
     * Default implementation: every callback does nothing and returns false or null, so subclasses
     * override only what they need. It also implements the double-tap listener so one object can
     * serve both roles.
     */
    public static class SimpleOnGestureListener
        implements GestureDetector.OnDoubleTapListener, OnGestureListener {      
            public boolean onDoubleTap(MotionEvent e)
            {
                return false;
            }
            
            /**
             * Notified when an event within a double-tap gesture occurred, including the down, move and up events
             */
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return false;
            }
            
            /**
             * Notified when a single-tap occurred.
             * @param event The motion event
             */
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }
            
            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }
            
            @Override
            public void onLongPress(MotionEvent e)
            {
                
            }
            
            @Override
            public boolean onFling(MotionEvent v0, MotionEvent v1, float velocityX, float velocityY)
            {
                return false;
            }
            
            /**
             * Allow the scroll as requested, without respect to bounds
             */
            @Override
            public Vector2D allowScroll(Vector2D request)
            {
                // Returns the same instance, not a copy, so a caller that changes the result also
                // changes the request.
                return request;
            }
            
            @Override
            public Vector2D doScroll(Vector2D request, Vector2D totalDistanceSetForScroll, ScrollDescriptor result)
            {
                // Callers relying on this default get null rather than a zero vector.
                return null;
            }
            
            @Override
            public void onShowPress(MotionEvent e)
            {
                
            }
            
            @Override
            public boolean onUp(MotionEvent e)
            {
                return false;
            }
            
            @Override
            public void onCancel()
            {
                
            }
            
            /**
             * Returns null, not a descriptor with zero consumption, so callers must check before
             * reading its fields.
             */
            public ScrollDescriptor canScroll(Vector2D request)
            {
                return null;
            }
        }
}
