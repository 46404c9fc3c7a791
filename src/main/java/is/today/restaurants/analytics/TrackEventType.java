/*
 * Names every analytics event with three values: a display name returned by toString, a short name
 * from getShortEventName and a number that getKey turns into a key of the form "event" plus that
 * number. TrackEvent.getEventsString joins the keys of an event's types with commas, and
 * TrackEvent.getName uses the display name of its first type. isFolioRelatedEvent checks a type
 * against a fixed set of in-folio events.
 */
package is.today.restaurants.analytics;

import java.util.EnumSet;

public enum TrackEventType
{
    /****************************
     * AppSegment Events
     */
    ANALYTICS_ENABLED("Helper Event", null, 0),

    /****************************
     * App and Download Events
     */
    APP_INSTALL("App Installation", "AppInstall", 3),
    /**
     * APP_START has the number 1, so getKey returns "event1". Helper constants with number 0 all
     * get the same key, "event0".
     */
    APP_START("App Startup", "AppStartup", 1),
    APP_CLOSE("App Close", "AppClose  ", 5),
    /**
     * Has the same number (31) and display name as FOLIO_URL_CLICK. AUDIO_STARTED and
     * AUDIO_STOPPED likewise match FOLIO_AUDIO_START and FOLIO_AUDIO_STOP on 13 and 14. So a key
     * or display name can belong to more than one constant.
     */
    APP_URL_CLICK("URL Clicks", "URLClicks ", 31),
    FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6),
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7),
    FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8),
    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9),
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10),
    AUDIO_STARTED("Audio Started", "AudioStart", 13),
    AUDIO_STOPPED("Audio Stopped", "AudioStop ", 14),
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28),
    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26),
    
    FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29),
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0),
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0),
    
    /****************************
    * Folio Track Events
    */
    FOLIO_LOADED("Helper Event", null, 0),
    FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2),
    FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4),
    FOLIO_AD_VIEW("Ad View", "AdView    ", 24),
    FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35),
    FOLIO_VIDEO_START("Video Started", "VideoStart", 11),
    /** Helper Events*/
    FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0),
    FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),
    FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12),
    FOLIO_AUDIO_START("Audio Started", "AudioStart", 13),
    FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14),
    FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15),
    FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16),
    FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27),
    FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle", 30),
    FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31),
    
    /****************************
     * Custom Event
     */
    CUSTOM("Helper Event", null, 0),
    CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),
    CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),
    CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),
    CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),
    CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),
    CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),
    CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),
    CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),
    CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),
    CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),

    /****************************
     * Activity Events
     */
    ACTIVITY_START("Helper Start Activity", null, 0),
    ACTIVITY_PAUSE("Helper Pause Activity", null, 0),
    ACTIVITY_RESUME("Helper Resume Activity", null, 0),
    ACTIVITY_STOP("Helper Stop Activity", null, 0),
    ACTIVITY_DESTROYED("Helper Event", null, 0);
    
    /**
     * The short name is null for every constant built with null, such as the helper events, so
     * callers of getShortEventName must allow for null.
     */
    private final String _name;
    private final String _shortName;
    private final int _index;
    
    TrackEventType(String aName, String aShortName, int anIndex)
    {
    	_name = aName;
    	_shortName = aShortName;
    	_index = anIndex;
    }
    
    /**
     * This static field may list the constants because enum constants are set up before the other
     * static fields. It has 15 members. FOLIO_VIDEO_SEGMENT, FOLIO_LOADED and the download events
     * are not among them.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW, 
            FOLIO_AUDIO_START,
            FOLIO_AUDIO_STOP,
            FOLIO_CONTENT_BROWSE,
            FOLIO_CONTENT_VIEW,
            FOLIO_EDIT_VIEW,
            FOLIO_OVERLAY_START,
            FOLIO_OVERLAY_STOP,
            FOLIO_SOCIAL_SHARE,
            FOLIO_URL_CLICK,
            FOLIO_VIDEO_PAUSE,
            FOLIO_VIDEO_START,
            FOLIO_VIDEO_STOP,
            FOLIO_VIDEO_RESUME,
            FOLIO_ARTICLE_END_REACHED);
    
    public static boolean isFolioRelatedEvent(TrackEventType anEventType)
    {
        // Returns false for a type outside the set, and for null, because EnumSet.contains returns
        // false on null.
        return folioRelatedEvents.contains(anEventType);
    }
    
    @Override
    public String toString()
    {
    	return _name;
    }
    
    public String getKey()
    {
    	// The key comes from the number alone, not from the name.
    	return "event" + _index;
    }

    public String getShortEventName() 
    {
        return _shortName;
    }

}
