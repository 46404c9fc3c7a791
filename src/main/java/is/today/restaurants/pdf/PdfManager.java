/*
 * Keeps the background executor, a PrioritizedTaskScheduler built from it in the constructor, and
 * one shared PdfLibrary. The library is created only on the first getPdfLibrary call, through a
 * holder class that the JVM initializes once.
 */
package is.today.restaurants.pdf;

import com.adobe.reader.PdfLibrary;

import is.today.restaurants.MainApplication;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {

    BackgroundExecutor                   _backgroundExecutor;
    PrioritizedTaskScheduler<Integer>   _taskScheduler;

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor) {
        _backgroundExecutor = backgroundExecutor;
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    // lazily created singleton
    private static class PdfLibraryHolder {
        /**
         * This runs when PdfLibraryHolder is first accessed, so MainApplication.getAppContext()
         * must already return the context by the first getPdfLibrary call.
         */
        public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
    }

    public PdfLibrary getPdfLibrary() {
        return PdfLibraryHolder.instance;
    }

}
