/*
 * Keeps a running memory estimate for loaded content against a budget of 40% of device memory, and
 * shrinks the load windows after an out-of-memory error. A pass runs in a fixed order:
 * startMemoryPass zeroes the estimate, addContent and removeContent adjust it, and endMemoryPass
 * closes the pass. onOutOfMemory moves every window location except IN_VIEW to OUTSIDE, or
 * schedules a retry, and both paths post the invalidate signal on the UI thread.
 * onLifecycleWindowsInvalidated restores the windows and clears the out-of-memory record.
 */
package is.today.restaurants.content;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager 
{
    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;
    
    /**
     * In bytes, converted from the megabyte value DeviceUtils reports.
     */
    private final int _maxDeviceMemory;
    /**
     * For example, 100 MB is 104,857,600 bytes, giving a budget of 41,943,040 bytes after the
     * float product is truncated.
     */
    private final int _maxReservedMemory;
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
   
    private boolean _memoryUpdateActive = false;

    /**
     * Becomes true once the load windows have been decreased after an OutOfMemory error.
     */
    private boolean _loadWindowsDecreased = false;
    
    /**
     * This is NOT required to be accurate, this is only an estimate.
     */
    private int _reservedMemory = 0;
    /**
     * Becomes false when an IN_VIEW addition pushes the estimate over budget. Until the next
     * startMemoryPass, addContent then accepts only IN_VIEW content.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * Content that has already reported an OutOfMemory error.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
    
    /**
     * Dispatches with a null payload, because listeners only need to know that the reserved memory
     * was invalidated.
     */
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };
    
    // ------------------------------------------------------------------------------------
    // PUBLIC
    // ------------------------------------------------------------------------------------

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Must run before _deviceUtils is read below. It also requires the application object to
        // exist, unlike the null check MediaPlaybackManager makes.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        int maxMemoryMB = _deviceUtils.getMaxMemory();
        
        // The int product stays in range only for values up to 2047 MB.
        _maxDeviceMemory = maxMemoryMB * 1024 * 1024;
        _maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass()
    {
        if( _memoryUpdateActive )
        {
            // Passes cannot overlap; endMemoryPass must be called before the next one starts.
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        
        _reservedMemory = 0;

        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * 
     * @param content content being added
     * @param windowLocation where the content will be placed
     * @param lifecycleState lifecycle state used for the memory estimate
     * @return true if the content will fit, otherwise false means that there is not enough room for this content to be loaded
     */
    public boolean addContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState)
    {
        // Once an IN_VIEW item has failed to fit, adding content of any other lifecycle state in
        // the same pass throws.
        if(!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        int contentMemoryEstimate = content.getMemoryEstimate(lifecycleState);
        // The estimate is counted even when false is returned. For example, with a budget of
        // 41,943,040, a reserved 40,000,000 and an addition of 3,000,000, the total becomes
        // 43,000,000, the method returns false, and later additions are measured against that
        // total.
        _reservedMemory += contentMemoryEstimate;
        
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), contentMemoryEstimate);
        
        boolean contentFits = true;
     
        // Strictly greater, so reaching the budget exactly still fits.
        if( _reservedMemory > _maxReservedMemory )
        {
            if( lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW )
            {
                _inViewContentCanFit = false;
            }
              
            contentFits = false;
        }

        return contentFits;
    }
    
    public void removeContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState)
    {
        int contentMemoryEstimate = content.getMemoryEstimate(lifecycleState);
        // The total balances only if the same lifecycle state is passed here as was passed to
        // addContent, since the estimate depends on it.
        _reservedMemory -= contentMemoryEstimate;
        
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), contentMemoryEstimate);
    }

    public synchronized void endMemoryPass()
    {
        if( !_memoryUpdateActive )
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }
        
        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        
        _memoryUpdateActive = false;
    }
    
    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(final Object offensiveContent, final IContentLifecycle.LifecycleState lifecycleState)
    {
        // Duplicates are detected by equals and hashCode through the HashSet, so each content
        // reacts only once until onLifecycleWindowsInvalidated clears the set.
        if( _outOfMemoryContent.contains(offensiveContent) )
        {
            // If this item has already been encountered, ignore.
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, offensiveContent );
            return;
        }

        _outOfMemoryContent.add(offensiveContent);

        // Only the first new out-of-memory error after a reset decreases the windows. Later ones
        // either schedule a retry for IN_VIEW content or are only logged.
        if( !_loadWindowsDecreased )
        {
            _loadWindowsDecreased = true;

            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, offensiveContent );

            WindowLocation[] windowLocations = WindowLocation.values();
            for(WindowLocation windowLocation : windowLocations)
            {
                //Every location except IN_VIEW is moved outside.
                if(windowLocation != WindowLocation.IN_VIEW)
                {
                    // WindowLocation constants are enum singletons, so this change is seen by
                    // every user of the windows until reset is called on them.
                    windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                }
            }

            //Tell all of our signal listeners that we just decreased the loading windows.
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
        }
        else if( lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW )
        {
            //out of memory on in-view content. Try again in 3000 ms.
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, offensiveContent.getClass().getSimpleName(), 3000 );

            // Later IN_VIEW failures dispatch the same invalidate signal after a 3000 ms delay
            // instead of changing the windows again.
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, offensiveContent );
        }
    }

    /**
     * Resets every window location and clears both the decreased flag and the out-of-memory set,
     * so the next new error decreases the windows again.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        WindowLocation[] windowLocations = WindowLocation.values();
        for(WindowLocation windowLocation : windowLocations)
        {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        //Tell all of our signal listeners that the loading windows were reset.
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
