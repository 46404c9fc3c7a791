/*
 * Application subclass that keeps process-wide static handles to itself, its context and the
 * current activity, and builds the Dagger object graph that other classes inject from. onCreate
 * records the context and instance, then init builds the graph from getModules, injects static
 * fields and runs the viewer upgrade step. All of this happens before the framework's onCreate.
 */
package is.today.restaurants;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.persistence.UpgradeHelper;
import is.today.restaurants.utils.Version;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

    private static Activity _currentActivity;
    private static MainApplication _application;
    private static Context _context;

    /**
     * The Viewer version.
     */
    public static final Version VIEWER_VERSION = new Version(32, 0, 0);

    /**
     * The minimum format version that the viewer can parse.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private ObjectGraph _graph;

    @Override
    public void onCreate() {
        _context = getApplicationContext();

        _application = this;

        // _context and _application are set first so code reached during graph creation or the
        // upgrade can read them through the static getters.
        init();

        super.onCreate();
    }

    protected void init() {
        _graph = ObjectGraph.create(getModules().toArray());
        // Fills static fields listed for static injection by the modules; instance fields are
        // injected separately, as in the activity constructors.
        _graph.injectStatics();
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules() {
        return Arrays.<Object>asList(
                new ApplicationModule(this)
        );
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Keeps only the last value passed; passing null clears it.
     */
    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(int id) {
        // Throws a NullPointerException if called before onCreate has set _context.
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }
}
