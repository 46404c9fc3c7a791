/*
 * Holds playback state for one video overlay: the seek position to start from, whether it is
 * playing, and the position recorded when playback finished. The seek time and playing setters
 * update under the inherited write lock, release it, and then optionally dispatch a change signal
 * carrying the caller-supplied source. reset clears playing state and seek time together in one
 * lock hold but dispatches nothing.
 */
package is.today.restaurants.folioview.model;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.overlays.VideoOverlayTracker;
import is.today.restaurants.content.overlays.CustomVideoView;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.model.Article;
import is.today.restaurants.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
    /**
     * Videos are set with a seek time, which tells it where to start when it is played.
     * Reset to 0 by reset().
     */
    private int _seekTime = 0;
    
    /**
     * Whether the video is currently playing. Reset to false by reset().
     */
    private boolean _isPlaying = false;
    
    /**
     * Seek time recorded when playback finished. By default this value is -1
     */
    private int _finishedPlayingSeekTime = -1;
    
    /**
     * These initializers can call _signalFactory because the ContentViewModel constructor has
     * already injected it before subclass fields are initialized.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    
    private VideoOverlayTracker _tracker;
    
    public VideoOverlayViewModel(VideoOverlay video, Article article)
    {
        super(video, article);
        // Injects this subclass's own members after the base injection; a tracker is then created
        // for this overlay and article.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(video, article);
    }
    
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() { return _seekTimeChangedSignal; }
    
    public void setSeekTime(int seekTime, CustomVideoView source, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try { _seekTime = seekTime; }
        finally { _writeLock.unlock(); }
        
        // The signal fires after the lock is released, so listeners that call getSeekTime do not
        // run while the write lock is held; DispatchChange.NO updates the value silently.
        if (dispatchChange == DispatchChange.YES)
            _seekTimeChangedSignal.dispatch(source);
    }
    
    public int getSeekTime()
    {
        _readLock.lock();
        try { return _seekTime; }
        finally { _readLock.unlock(); }
    }
    
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() { return _isPlayingChangedSignal; }
    
    public void setPlaying(boolean isPlaying, Object source, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try { _isPlaying = isPlaying; }
        finally { _writeLock.unlock(); }
        
        if (dispatchChange == DispatchChange.YES)
            _isPlayingChangedSignal.dispatch(source);
    }
    
    public boolean isPlaying()
    {
        _readLock.lock();
        try { return _isPlaying; }
        finally { _readLock.unlock(); }
    }
    
    public void setFinishedSeekTime(int seekTime)
    {
        // Unlike seek time and playing state, this field is read and written without the lock, and
        // reset leaves it unchanged.
        _finishedPlayingSeekTime = seekTime;
    }
    
    public int getFinishedSeekTime()
    {
        return _finishedPlayingSeekTime;
    }
    
    public void reset()
    {
        _writeLock.lock();
        try
        {
            _isPlaying = false;
            _seekTime = 0;
        }
        finally { _writeLock.unlock(); }
    }
    
    public VideoOverlayTracker getTracker() { return _tracker; }
}
