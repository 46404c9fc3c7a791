/*
 * Receives touch events reported by page scripts and answers whether the page can scroll.
 */
package is.today.restaurants.webview;

public interface JavascriptEventHandler {

    public void onJSEvent(String event, int scrollX, int scrollY, int deltaX, int deltaY,
                          boolean consumed);

    public boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY);
}
