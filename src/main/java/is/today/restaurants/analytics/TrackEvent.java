package is.today.restaurants.analytics;

import android.app.Activity;

import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * TrackEvent holds all the information to be tracked by the analytics.
 */
public class TrackEvent
{
    //Required Properties on all Paths
    //Publication ID
    public String publicationId;
    //Segment ID
    public String segmentId;
    public String visitorId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    public AnalyticsOrientation orientation;
    public NetworkStatus networkStatus;
    public AnalyticsMarketPlace distributionChannel;
    public AnalyticsMarketPlace marketplace;
    public ViewerType viewerType;
    public String currencyCode;
    public String charSet;
    public String reportSuiteId;
    public String trackerServer;
    public String productId;

    /**
     * The first element is the primary event. getEventsString reports every element.
     */
    public List<TrackEventType> eventTypes;
    //Optional Properties on "Folio Event" Paths
    /**The user's fulfillment Id */
    public String folioFulfillmentId;
    /** Optional. The tracking ID for a stack */
    public String stackId;
    /** Optional. The tracking ID for a screen */
    public String screenId;
    /** Optional. The title of the content that the user is viewing. */
    public String contentTitle;
    /**Optional. The title of the overlay that the user viewed. */
    public String overlayName;
    /** Optional. The overlay type. */
    public OverlayType overlayType;
    /** Optional. The context of the event. */
    public String eventContext;
    /** Optional. The name of the folio. This name is not the contentTitle */
    public String folioName;
    /** Optional. The title of the advertisement being viewed. */
    public String adTitle;
    /** Optional. The type of content the user is viewing. */
    public String contentType;
    /** Optional. The title of the stack */
    public String stackTitle;

    //Optional. The purchase type
    public PurchaseType purchaseType;
    //Optional. The subscriber
    public String subscriberId;
    public String subscriberType;
    /**Optional. The sharing mode used by the user. */
    public String sharingMode;
    /**Optional. The name of the video that the user viewed. */
    public String videoName;

    //Optional. The clicked URL
    public String url;
    //Optional. Where the clicked URL is opened
    public UrlDestination urlDestination;

    //Optional. Video Total Length
    public double videoLength;
    //Optional. Video Offset
    public double videoOffset;
    public String broker;
    public String price;

    //Event specific properties
    //Optional. The length of time the video was played
    public double videoTimePlayed = -1.0;

    //Optional. The app startup source
    public String startupSource;
    //Optional. The app push notification Id
    public String pushNotificationId;
    //Optional. The app push notification engagement type
    public EngagementType engagementType;
    //Optional. The app push notification type
    public String pushNotificationType;
    
    /**Optional. The state of the download. */
    public AnalyticsFolioDownloadPathingState downloadState;

    /**Optional. The Source of the Download. */
    public String downloadSource;
    /**Optional. The Type of Download Error. */
    public AnalyticsFolioDownloadErrorType errorType;

    /**Optional. The 10 custom values */
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    //Optional. The Number of Units
    public int units = 1;

    //Optional. The Activity to which the TrackEvent is bound
    public Activity activity;
    //Optional. The ClassName of the activity on which the TrackEvent was created.
    public String activityClassName;
    
    public boolean isChangingConfigurations;
    public LayoutType folioLayoutType;
    public SupportedOrientations folioSupportedOrientations;
    public OverlayType triggeringOverlayType;
    public String triggeringOverlayId;
    
    /**
     * The list always starts with exactly this one type, so getName() can read element 0. Further
     * types may be appended to eventTypes afterwards.
     */
    public TrackEvent(TrackEventType aEventType)
    {
        eventTypes = new LinkedList<TrackEventType>();
        eventTypes.add(aEventType);
    }

    public String getName()
    {
        // This is the display name of the first type, such as "Issue Download Started", not its
        // short name or key.
        return eventTypes.get(0).toString();
    }

    public String getEventsString()
    {
        // Builds a comma-separated list of event keys. [FOLIO_DOWNLOAD_START,
        // FOLIO_DOWNLOAD_COMPLETE] gives "event8,event9", and [FOLIO_PURCHASE_COMPLETE] gives
        // "event7,purchase". The trailing comma is cut only for non-purchase lists; for purchases
        // it separates the added "purchase". An empty list would make substring(0, -1) throw.
        StringBuffer lEventsBuffer = new StringBuffer();
        boolean lIsPurchase = false;
        for (TrackEventType anEventType : eventTypes)
        {
            lEventsBuffer.append(anEventType.getKey());
            lEventsBuffer.append(",");
            if (anEventType == TrackEventType.FOLIO_PURCHASE_START || anEventType == TrackEventType.FOLIO_PURCHASE_COMPLETE)
                lIsPurchase = true;
        }
        String lEvents = null;
        if (!lIsPurchase)
            lEvents = lEventsBuffer.substring(0, lEventsBuffer.length() - 1);
        else
            lEvents = lEventsBuffer.append("purchase").toString();
        return lEvents;
    }

    /**Duplicate event, with basic properties, removing event specific properties*/
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent aTrackEvent, TrackEventType anEventType)
    {
        TrackEvent lEventToLog = new TrackEvent(anEventType);

        lEventToLog.publicationId = aTrackEvent.publicationId;
        lEventToLog.segmentId = aTrackEvent.segmentId;
        lEventToLog.visitorId = aTrackEvent.visitorId;
        lEventToLog.viewerVersion = aTrackEvent.viewerVersion;
        lEventToLog.applicationVersion = aTrackEvent.applicationVersion;
        lEventToLog.osVersion = aTrackEvent.osVersion;
        lEventToLog.orientation = aTrackEvent.orientation;
        lEventToLog.networkStatus = aTrackEvent.networkStatus;
        lEventToLog.distributionChannel = aTrackEvent.distributionChannel;
        lEventToLog.marketplace = aTrackEvent.marketplace;
        lEventToLog.viewerType = aTrackEvent.viewerType;
        lEventToLog.currencyCode = aTrackEvent.currencyCode;
        lEventToLog.charSet = aTrackEvent.charSet;
        lEventToLog.reportSuiteId = aTrackEvent.reportSuiteId;
        lEventToLog.trackerServer = aTrackEvent.trackerServer;

        return lEventToLog;
    }

    /**
     * The basic fields come first from duplicateEventWithBasicProperties, then the folio, app and
     * push fields are added. videoTimePlayed, units, activity, activityClassName and the folio
     * layout and triggering-overlay fields are not copied, so they stay at -1.0, 1, null and
     * false.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent origEvent, TrackEventType anEventType)
    {
        TrackEvent lEventToLog = duplicateEventWithBasicProperties(origEvent, anEventType);
        //folio properties
        lEventToLog.folioFulfillmentId = origEvent.folioFulfillmentId;
        lEventToLog.stackId = origEvent.stackId;
        lEventToLog.screenId = origEvent.screenId;
        lEventToLog.contentTitle = origEvent.contentTitle;
        lEventToLog.overlayName = origEvent.overlayName;
        lEventToLog.overlayType = origEvent.overlayType;
        lEventToLog.eventContext = origEvent.eventContext;
        lEventToLog.folioName = origEvent.folioName;
        lEventToLog.adTitle = origEvent.adTitle;
        lEventToLog.contentType = origEvent.contentType;
        lEventToLog.stackTitle = origEvent.stackTitle;
        lEventToLog.purchaseType = origEvent.purchaseType;
        //app properties
        lEventToLog.subscriberId = origEvent.subscriberId;
        lEventToLog.subscriberType = origEvent.subscriberType;
        lEventToLog.errorType = origEvent.errorType;
        lEventToLog.downloadState = origEvent.downloadState;
        lEventToLog.sharingMode = origEvent.sharingMode;
        lEventToLog.videoName = origEvent.videoName;
        lEventToLog.url = origEvent.url;
        lEventToLog.urlDestination = origEvent.urlDestination;
        lEventToLog.videoLength = origEvent.videoLength;
        lEventToLog.videoOffset = origEvent.videoOffset;
        lEventToLog.broker = origEvent.broker;
        lEventToLog.price = origEvent.price;
        lEventToLog.custom1 = origEvent.custom1;
        lEventToLog.custom2 = origEvent.custom2;
        lEventToLog.custom3 = origEvent.custom3;
        lEventToLog.custom4 = origEvent.custom4;
        lEventToLog.custom5 = origEvent.custom5;
        lEventToLog.custom6 = origEvent.custom6;
        lEventToLog.custom7 = origEvent.custom7;
        lEventToLog.custom8 = origEvent.custom8;
        lEventToLog.custom9 = origEvent.custom9;
        lEventToLog.custom10 = origEvent.custom10;

        //keep startup source, push notification id, push engagement and push notification type.
        lEventToLog.startupSource = origEvent.startupSource;
        lEventToLog.pushNotificationId = origEvent.pushNotificationId;
        lEventToLog.engagementType = origEvent.engagementType;
        lEventToLog.pushNotificationType = origEvent.pushNotificationType;
        lEventToLog.downloadSource = origEvent.downloadSource;

        return lEventToLog;
    }
}
