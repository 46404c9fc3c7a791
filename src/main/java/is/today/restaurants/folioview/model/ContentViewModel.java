/*
 * Base for view models that wrap one non-null overlay object together with the article it appears
 * in. The constructor rejects a null model, then injects _signalFactory from the application graph
 * before any subclass field initializer runs.
 */
package is.today.restaurants.folioview.model;

import is.today.restaurants.MainApplication;
import is.today.restaurants.model.Article;
import is.today.restaurants.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
    @Inject
    SignalFactory _signalFactory;
    
    /**
     * Subclasses guard their mutable state with the read and write views of this single lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();
    
    public enum DispatchChange {
        YES, NO
    }

    /**
     * The wrapped overlay object (e.g. VideoOverlay)
     */
    public final T model;
    
    public final Article article;
    
    public ContentViewModel(T model, Article article) {
        if (model == null) throw new IllegalArgumentException("Overlay must not be null");
        this.model = model;
        this.article = article;
        
        // Injection happens here so subclass field initializers can already call _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
