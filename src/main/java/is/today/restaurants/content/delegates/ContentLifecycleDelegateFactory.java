/*
 * Singleton factory that builds the HTML asset and web overlay lifecycle delegates, passing every
 * argument straight to their constructors. Those constructors are package-private, so code outside
 * this package creates the delegates through here.
 */
package is.today.restaurants.content.delegates;

import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton public class ContentLifecycleDelegateFactory {
    @Inject public ContentLifecycleDelegateFactory() {}

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType type, SignalFactory signalFactory) {
        return new HtmlAssetLifecycleDelegate(view, type, signalFactory);
    }

    /**
     * With autoStart true, an autoStartDelay of 0 makes the overlay load as soon as it is near or
     * in view; any other delay defers loading to onAutoStart.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView view, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        return new WebOverlayLifecycleDelegate(view, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }
}
