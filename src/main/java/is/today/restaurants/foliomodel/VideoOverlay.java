package is.today.restaurants.foliomodel;

import android.net.Uri;

/**
 * Data model for video overlays
 * @exclude
 */
public class VideoOverlay extends Overlay
{
    
    /**
     * Video content asset location.
     */
    public Uri uri;
    /** Controls if the video should play in the context of the folio, or full screen style. */
    public boolean playInContext = true;

    /** Determines if the video controls (typically rew, ff, etc) are displayed for this overlay. */
    public boolean showControlsByDefault = false;

    /** Indicates if video playback should attempt to start immediately. */
    public boolean autoStart = false;

    /** Delay before auto start plays video, only has meaning if {@link #autoStart} is set to true. */
    public int autoStartDelay = 0;
    
    /** Determines if video should disappear after completing playback. */
    public boolean hideWhenFinishedPlaying = true;
    
    /** Determines if video can be paused. */
    public boolean allowPause = true;
    
    /**
     * @exclude
     */
    public VideoOverlay(String id)
    {
        // The id is passed unchanged to Overlay. The field defaults mean the video plays in
        // context, without controls and not auto-started, and hides when finished until set
        // otherwise.
        super(id);
    }
}
