/*
 * Collects analytics events from the app and hands them to a background thread, which passes each
 * one to the registered trackers. Every tracking path first calls
 * checkAnalyticsEnabledAndInitIfNeeded. It decides lazily, from preferences and settings, whether
 * tracking is on. On the first success it starts the handler thread, creates the event signal
 * holding the default tracker, and fills the shared attributes; while tracking is off the methods
 * build nothing and return false. getBasicEvent copies those attributes, plus the folio and
 * article state set through setFolio and setArticleInformation, into each TrackEvent, which is
 * posted as a message with what 1 and dispatched in handleMessage. Activity lifecycle callbacks
 * and preference changes, registered in the constructor, feed the same path.
 */
package is.today.restaurants.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ConfigurationUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.PreferencesService;
import is.today.restaurants.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This Service handles capturing Tracking Events and passes them along to the registered Tracker
 * <p>
 * This Service acts as a layer between Components and Trackers which handles threading and conditionallity.
 * All Events get captured by TrackerService by calling into one of its public method calls, if the
 * client has enabled Tracking through the settings, then the event propagates to the background
 * thread which then dispatches the event to registered trackers.
 */
@Singleton
public class TrackerService  implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {
	/**
	 * Created together with _handler on the first enabled check and kept for the life of the
	 * object; tracker dispatch runs on this thread's looper.
	 */
	private HandlerThread _thread;
	private Handler _handler;
	/**
	 * Cached enabled state: null means not yet computed. setTrackerEnabled resets it to null so
	 * the next check re-reads preferences and settings.
	 */
	private Boolean _analyticsEnabled = null;

    @Inject PreferencesService _preferenceService;
    @Inject SignalFactory _signalFactory;
    @Inject SettingsService _settingsService;
    @Inject OmnitureTracker _defaultTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;
    /**
     * Carries the new enabled state to listeners after a preference change; it is created in the
     * constructor, so it exists before tracking is ever enabled.
     */
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;


	// initial values for the event attributes
	private String
	_publicationId,
	_segmentId,
	_visitorId,
	_viewerVersion,
	_appVersion,
	_osVersions,
	_currencyCode,
	_charSet,
	_reportSuiteId,
	_trackerServer,
	_folioId,
	_folioName,
	_subscriberId,
	_subscriberType,
	_contentTitle;
	
	/**
	 * The folio and article state below is set by setFolio, setArticleInformation and
	 * trackFolioContentView, and getBasicEvent copies it only into folio-related events.
	 */
	private PurchaseType _entitlementCategory;
	private AnalyticsMarketPlace _distributionChannel, _marketplace;
	private ViewerType _viewerType;
	private boolean _isStackAd;
	/**
	 * Both start at zero until trackFolioContentView or setArticleInformation set them;
	 * getBasicEvent writes them into events as decimal strings.
	 */
	private int _screenIndex = 0, _stackIndex = 0;
	/**
	 * Null until tracking is first found enabled; handleMessage dispatches only after passing the
	 * same check that creates it.
	 */
	private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
	private SupportedOrientations _folioSupportedOrientations;
    private LayoutType _folioLayoutType;
    /**
     * True from the moment the folio activity stops during a configuration change until its next
     * resume.
     */
    private boolean _folioActivityChangingConfiguration;

    @Inject
    public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory) {
        // Registering here means every activity lifecycle event after construction reaches this
        // service whether or not tracking is enabled; the track methods do the filtering.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);

        _preferenceService = preferenceService;
        // The listener lets a change to the analytics preference clear the cached enabled state.
        _preferenceService.registerOnChangedListener(this);

        _signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

	/**
	 * Returns whether tracking is enabled, computing and caching the state when it is null, and
	 * sets up the handler thread once, the first time the state is true. Synchronized so the UI
	 * thread and the handler thread cannot both create a handler. Once created, the thread and
	 * signal remain even if tracking later turns off; the method then simply returns false.
	 */
	private synchronized boolean checkAnalyticsEnabledAndInitIfNeeded() {
		// The enabled state is determined lazily; the background thread and trackers are
		// set up the first time tracking is found to be enabled.
		
		if (_analyticsEnabled == null) {
			_analyticsEnabled = checkAnalyticsEnabled();
		}

        boolean result = false;

		// _analyticsEnabled is non-null here because checkAnalyticsEnabled always returns true or
		// false, so unboxing it cannot fail.
		if (_analyticsEnabled) {
			if (_handler == null) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
			_thread = new HandlerThread("TrackerService Thread");
			_thread.start();
			// getLooper waits until the started thread has prepared its looper, so the thread must
			// be started first.
			Looper looper = _thread.getLooper();
			// Passing this as the callback routes every message to handleMessage on the new
			// thread.
			_handler = new Handler(looper, this);

                _eventSignal = _signalFactory.createSignal();

                // Register the default tracker.
                _eventSignal.add(_defaultTracker);

                // Runs after the signal exists and only when the handler is first created, so the
                // shared attributes are read from settings a single time.
                initTrackerServiceProperties();
            }

            result = true;
        }

        return result;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The preference key is a string resource, resolved on each change.
        String ANALYTICS_ENABLED = MainApplication.getAppContext().getString(R.string.ANALYTICS_ENABLED);

        // This is a substring match, so any key containing the analytics key triggers a refresh;
        // the new value is read with false as the default.
        if (key.contains(ANALYTICS_ENABLED)) {
            setTrackerEnabled(sharedPreferences.getBoolean(ANALYTICS_ENABLED, false));
            // getTrackerEnabled recomputes the state that setTrackerEnabled just cleared, so
            // listeners receive the value derived from settings and preferences, not the raw
            // preference.
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal() {
        return _trackerEnabledStatusSignal;
    }

    /**
     * When settings ask for an opt-in dialog, tracking stays off unless the preference is
     * explicitly true; otherwise it is on exactly when an account id is configured. Example:
     * dialog true and preference null gives false. Dialog true, preference true and no account id
     * gives false. No dialog setting and an account id present gives true whatever the preference
     * holds.
     */
    private Boolean checkAnalyticsEnabled() {
		Boolean enabled;

        Boolean overrideEnabled = _preferenceService.getBoolean(R.string.ANALYTICS_ENABLED);
        
        // If there is an opt-in/out dialog, check for user opt in/out
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		
		if (showOptInDialog != null && showOptInDialog && (overrideEnabled == null || !overrideEnabled)) {
            enabled = false;
        } else {
            String appMeasurementAccountId = _settingsService.getString("Analytics/AccountId");
            enabled = appMeasurementAccountId != null;
        }
        return enabled;
	}
	
	/**
	 * Clears the cache instead of storing the argument, so the real state is recomputed from
	 * settings. When the argument is true, trackAnalyticsEnabled performs that recomputation, may
	 * start the thread, and sends an enabled event.
	 */
	protected synchronized void setTrackerEnabled(boolean enabled) {
		_analyticsEnabled = null;
		
		if (enabled) {
			trackAnalyticsEnabled();
		}
	}
	
	/**
	 * The check runs first so that _analyticsEnabled is non-null before it is unboxed.
	 */
	public synchronized boolean getTrackerEnabled() {
		checkAnalyticsEnabledAndInitIfNeeded();
		return _analyticsEnabled;
	}
	
	/**
	 * Runs on the handler thread. The enabled check is repeated here, so an event queued before
	 * tracking was found disabled is dropped and reported unhandled; messages whose what is not 1
	 * are also left unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
	        if (msg.what == 1) {
	            _eventSignal.dispatch((TrackEvent)msg.obj);
	            handled = true;
	        }
		}
        return handled;
    }
	
	/**
	 * Reads the settings and device values shared by every event; it is called only from the
	 * enabled check.
	 */
	private void initTrackerServiceProperties() {
		SettingsService settingsService = _settingsService;
		AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(settingsService.getMarketplace());

		String rs = settingsService.getString("Analytics/AccountId");
		// A missing account id becomes an empty string, which setReportSuiteId turns into the
		// fixed prefix alone.
		if (rs != null)
			setReportSuiteId(rs.trim());
		else {
			setReportSuiteId("");
		}

		// Without a segment id the field stays null and events carry none.
		String segmentId = settingsService.getString("Analytics/SegmentId");
		if (segmentId != null)
			setSegmentId(segmentId.trim());

		Context context = MainApplication.getAppContext();
		String pid = settingsService.getString("Analytics/PublicationId");
		// Falls back to the app's package name as the publication id.
		if (pid == null)
			pid = context.getPackageName();
		setPublicationId(pid.trim());

		// The name of the package that installed this app decides the distribution channel.
		String installPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		
		AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installPackageName);

		if (ConfigurationUtils.isDevelopmentBuild(context))
			setViewerType(ViewerType.DEVELOPMENT);
		else
			setViewerType(ViewerType.DISTRIBUTION);

		setAppVersion(_deviceUtils.getMarketingVersion());
        // Concatenating with an empty string produces a String from the release value.
        setOsVersion("" + Build.VERSION.RELEASE);
		setDistributionChannel(distributionChannel);
		setMarketplace(marketplace);
		setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
		
		setCharSet("UTF-8");
		setCurrencyCode("USD");
		setTrackerServer("dps.sc.omtrdc.net");
	}
	
	/**
	 * Sends the enabled event for the current foreground activity; network info is refreshed
	 * before the event is built.
	 */
	private boolean trackAnalyticsEnabled() {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_networkUtils.updateNetworkInfo();
			
			TrackEvent e = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
			e.activity = MainApplication.getCurrentActivity();
			e.activityClassName = e.activity.getLocalClassName();
			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;
	}
	
	/**
	 * Among the activity helpers, only this one refreshes network info and skips a null activity;
	 * the pause, resume, stop and destroy helpers do neither.
	 */
	private boolean trackActivityStarted(Activity activity) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_networkUtils.updateNetworkInfo();
			if (activity != null) {
				TrackEvent e = getBasicEvent(TrackEventType.ACTIVITY_START);
				e.activity = activity;
				e.activityClassName = activity.getLocalClassName();

				Message msg = _handler.obtainMessage(1, e);
				result = _handler.sendMessage(msg);
			}
		}
		
		return result;
	}
	
	private boolean trackActivityPaused(Activity activity) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
			e.activity = activity;
			e.activityClassName = activity.getLocalClassName();

			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;
	}

	private boolean trackActivityResumed(Activity activity) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
			e.activity = activity;
			e.activityClassName = activity.getLocalClassName();
			
			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;		
	}
	
	/**
	 * Takes the class name and configuration flag instead of the activity, so this event's
	 * activity field is left unset.
	 */
	private boolean trackActivityStopped(String activityClassName, boolean isChangingConfigurations) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e = getBasicEvent(TrackEventType.ACTIVITY_STOP);
			e.activityClassName = activityClassName;
			e.isChangingConfigurations = isChangingConfigurations;
			
			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;		
	}
	
	private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfigurations) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
			e.activityClassName = activityClassName;
			e.isChangingConfigurations = isChangingConfigurations;
			
			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;		
	}	
	
	/**
	 * Maps the display rotation, 0 to 3, to an analytics orientation relative to the device's
	 * natural orientation. Example: a portrait-default device at rotation 1 yields LANDSCAPE, or
	 * LANDSCAPE_FLIPPED when isAmazon is set; a landscape-default device at rotation 1 yields
	 * PORTRAIT. Any other rotation or default orientation leaves OTHER.
	 */
	private AnalyticsOrientation getOrientation(Boolean isFolioEvent) {
		int rotation = _deviceUtils.getCurrentRotation();

		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

		AnalyticsOrientation orientation = AnalyticsOrientation.OTHER;
		// Amazon devices other than the original Kindle Fire report landscape rotations the other way round
		boolean isAmazon = Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("Kindle Fire") && !Build.MODEL.equals("KFOT");

		if (defaultOrientation == Orientation.PORTRAIT) {
			// 0: normal, 1:landscape, 2:reverse-portrait, 3:reverse-landscape
			switch (rotation) {
			case 0: // default portrait orientation
				orientation = AnalyticsOrientation.PORTRAIT;
				break;
			case 1: // default rotation to the right
				if (isAmazon) {
					orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
				}
				else {
					orientation = AnalyticsOrientation.LANDSCAPE;
				}
				break;
			case 2: // default rotation to the bottom
				orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			case 3: // default rotation to the left
				if (isAmazon) {
					orientation = AnalyticsOrientation.LANDSCAPE;
				}
				else {
					orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;					
				}
				break;
			}
		}
		else if (defaultOrientation == Orientation.LANDSCAPE) {
			// 0: default landscape orientation
			switch (rotation) {
			case 0:
				orientation = AnalyticsOrientation.LANDSCAPE;
				break;
			case 1:
				orientation = AnalyticsOrientation.PORTRAIT;
				break;
			case 2:
				orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
				break;
			case 3:
				orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			}
		}
		// Folio events then adjust the device orientation against the orientations the current
		// folio supports, as last set by setFolio.
		if (isFolioEvent) {
			orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, orientation);
		}

		return orientation;
	}
	
	/**
	 * All public track methods post through here. Messages use what 1, the only code handleMessage
	 * dispatches, and the result tells whether the message was queued, not whether a tracker
	 * received it.
	 */
	private boolean sendTrackEvent(TrackEvent e) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			Message msg = _handler.obtainMessage(1, e);
			result = _handler.sendMessage(msg);
		}
		
		return result;
	}
	
	/**
	 * Builds an event holding the shared attributes plus the current network status and
	 * orientation. Folio-related types also take a snapshot of the folio, screen, stack and
	 * article state, so calling setFolio or setArticleInformation after the event is built does
	 * not change it.
	 */
	TrackEvent getBasicEvent(TrackEventType eventType) {
		TrackEvent event = new TrackEvent(eventType);
		Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(eventType);
		
		event.publicationId = _publicationId;
		event.segmentId = _segmentId;
		event.visitorId = _visitorId;
		event.viewerVersion = _viewerVersion;
		event.applicationVersion = _appVersion;
		event.osVersion = _osVersions;
		event.marketplace = _marketplace;
		event.distributionChannel = _distributionChannel;
		event.viewerType = _viewerType;
		event.currencyCode = _currencyCode;
		event.charSet = _charSet;
		event.reportSuiteId = _reportSuiteId;
		event.trackerServer = _trackerServer;
		boolean isOnline = _networkUtils.isOnline();
		event.networkStatus = isOnline ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		event.orientation = getOrientation(isFolioEvent);

		if (isFolioEvent) {
			// Indices are sent as decimal strings; for example, stack 3 becomes "3".
			event.stackId = String.valueOf(_stackIndex);
			event.folioFulfillmentId = _folioId;
			event.folioName = _folioName;
			event.screenId = String.valueOf(_screenIndex);
			event.purchaseType = _entitlementCategory;
			event.subscriberId = _subscriberId;
			event.subscriberType = _subscriberType;
			event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
			event.folioSupportedOrientations = _folioSupportedOrientations;

			// The content title goes to adTitle for ads, already carrying the "AD: " prefix added
			// by setArticleInformation, and to stackTitle otherwise.
			if (_isStackAd) {
				event.adTitle = _contentTitle;
			} else {
				event.stackTitle = _contentTitle;
			}
		}

		return event;
	}
	
	/**
	 * Overlay events default to user-initiated engagement; trackFolioOverlayStarted overwrites
	 * this with the caller's value.
	 */
	TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType) {
		TrackEvent event = getBasicEvent(eventType);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		event.engagementType = EngagementType.USER_INITIATED;
		return event;
	}
	
	public void setPublicationId(String publicationId) {
		_publicationId = publicationId;
	}
	
	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}
	
	public void setVisitorId(String visitorId) {
		_visitorId = visitorId;
	}
	
	public void setViewerVersion(Version viewerVersion) {
		_viewerVersion = viewerVersion.toString();
	}
	
	public void setAppVersion(String appVersion) {
		_appVersion = appVersion;
	}
	
	public void setOsVersion(String osVersion) {
		_osVersions = osVersion;
	}
	
	public void setDistributionChannel(AnalyticsMarketPlace distributionChannel) {
		_distributionChannel = distributionChannel;
	}
	
	public void setMarketplace(AnalyticsMarketPlace marketplace) {
		_marketplace = marketplace;
	}
	
	public void setViewerType(ViewerType viewerType) {
		_viewerType = viewerType;
	}
	
	public void setCharSet(String charSet) {
		_charSet = charSet;
	}
	
	public void setCurrencyCode(String code) {
		_currencyCode = code;
	}
	
	/**
	 * Always starts from a fixed prefix and appends a comma and the account id only when the id is
	 * non-empty; for example, "abc" gives the prefix followed by ",abc". Each call rebuilds the
	 * value, so repeated calls do not pile up ids.
	 */
	public void setReportSuiteId(String accountId) {
		_reportSuiteId = "adp.sj.sec";
		if (accountId != null && accountId.length() > 0)
			_reportSuiteId += ("," + accountId);
	}
	
	public void setTrackerServer(String server) {
		_trackerServer = server;
	}
	
	/**
	 * Sets the folio state read by later folio-related events; the screen and stack indices are
	 * not reset here.
	 */
	public void setFolio(String folioId, String folioName, PurchaseType entitlementCategory, String subscriberId, String subscriberType, SupportedOrientations supportedOrientations) {
		_folioId = folioId;
		_folioName = folioName;
		_entitlementCategory = entitlementCategory;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_folioSupportedOrientations = supportedOrientations;
	}
	
	/**
	 * isAd is unboxed, so it must not be null. Ad titles get an "AD: " prefix, so "Spring" becomes
	 * "AD: Spring"; the stack index and layout type are kept for later folio events.
	 */
	public void setArticleInformation(String articleTitle, Boolean isAd, int stackIndex, LayoutType folioLayoutType) {
		if (isAd) {
			_contentTitle = "AD: " + articleTitle;
		} else {
			_contentTitle = articleTitle;
		}
		
		_isStackAd = isAd;
		_stackIndex = stackIndex;
		_folioLayoutType = folioLayoutType;
	}

	/**
	 * The screen index is stored before the event is built, so this event and later folio events
	 * carry it; when tracking is off it is not stored. The event also lists an ad-view or
	 * edit-view type depending on whether the current article is an ad.
	 */
	public boolean trackFolioContentView(int screenIndex) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_screenIndex = screenIndex;
			 TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
			 
			 if (_isStackAd) {
				 e1.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
			 }
			 else {
				 e1.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
			 }

			result = sendTrackEvent(e1);
		}
		
		return result;		
	}
	
	public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName,
			String formattedPrice, String priceAmountMicros, String currencyCode) {
		
		// Delegates with every extra field null, which also clears any screen and stack ids that
		// getBasicEvent filled.
		return trackFolioPurchaseExtra(eventType, purchaseType, productId, folioFulfillmentId, folioName, formattedPrice, priceAmountMicros, currencyCode, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * When both the micros amount and the currency code are non-empty they take precedence;
	 * otherwise price and currency are parsed from the formatted price. The screen and stack ids
	 * passed here replace those getBasicEvent may have set for folio types, even when they are
	 * null.
	 */
	public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName, 
			String formattedPrice, String priceAmountMicros, String currencyCode,
			String screenId, String stackId, String stackTitle,
			String custom1, String custom2, String custom3, String custom4, String custom5, 
			String custom6, String custom7, String custom8, String custom9, String custom10) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicEvent(eventType);
			e1.purchaseType = purchaseType;
			e1.productId = productId;
			e1.screenId = screenId;
			e1.stackId = stackId;
			e1.stackTitle = stackTitle;
			e1.folioFulfillmentId = folioFulfillmentId;
			e1.folioName = folioName;

			if (!Strings.isNullOrEmpty(priceAmountMicros) && !Strings.isNullOrEmpty(currencyCode)) {
				e1.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
				e1.currencyCode = currencyCode;
			} else {
				e1.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
				e1.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);
			}

			e1.custom1 = custom1;
			e1.custom2 = custom2;
			e1.custom3 = custom3;
			e1.custom4 = custom4;
			e1.custom5 = custom5;
			e1.custom6 = custom6;
			e1.custom7 = custom7;
			e1.custom8 = custom8;
			e1.custom9 = custom9;
			e1.custom10 = custom10;

			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	/**
	 * Price and currency always come from parsing the formatted price string.
	 */
	public boolean trackCustom(TrackEventType eventType, String productId, String folioName, String price, String screenId, String stackId, String stackTitle,
			String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicEvent(eventType);
			e1.productId = productId;
			e1.screenId = screenId;
			e1.stackId = stackId;
			e1.stackTitle = stackTitle;
			e1.folioName = folioName;
			e1.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
			e1.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
			e1.custom1 = custom1;
			e1.custom2 = custom2;
			e1.custom3 = custom3;
			e1.custom4 = custom4;
			e1.custom5 = custom5;
			e1.custom6 = custom6;
			e1.custom7 = custom7;
			e1.custom8 = custom8;
			e1.custom9 = custom9;
			e1.custom10 = custom10;

			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadStarted(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
		boolean result = false;
		
		// A null or empty folio id sends nothing and returns false.
		if (checkAnalyticsEnabledAndInitIfNeeded() && folioId != null && !folioId.isEmpty()) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
			e1.folioFulfillmentId = folioId;
			e1.folioName = folioName;
			e1.purchaseType = purchaseType;
			e1.subscriberId = subscriberId;
			e1.subscriberType = subscriberType;
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		boolean result = false;
		
		// Folio fields come from the passed folio, not from the state set by setFolio, and the
		// issue id serves as the folio name.
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null && errorType != null) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
			e1.folioFulfillmentId = folio.getId();
			e1.folioName = folio.getIssueId();
			e1.errorType = errorType;
			e1.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
			e1.subscriberId = folio.getSubscriberId();
			e1.subscriberType = folio.getSubscriberType();
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null && errorType != null) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
			e1.folioFulfillmentId = folio.getId();
			e1.folioName = folio.getIssueId();
			e1.errorType = errorType;
			e1.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
			e1.subscriberId = folio.getSubscriberId();
			e1.subscriberType = folio.getSubscriberType();
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadResume(String folioId) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded() && folioId != null && !folioId.isEmpty()) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
			e1.folioFulfillmentId = folioId;
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadCancelled(Folio folio) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
			e1.folioFulfillmentId = folio.getId();
			e1.folioName = folio.getIssueId();
			e1.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
			e1.subscriberId = folio.getSubscriberId();
			e1.subscriberType = folio.getSubscriberType();
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	/**
	 * The download state is recorded exactly as given, including null.
	 */
	public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState downloadState) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
			e1.folioFulfillmentId = folio.getId();
			e1.folioName = folio.getIssueId();
			e1.downloadState = downloadState;
			e1.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
			e1.subscriberId = folio.getSubscriberId();
			e1.subscriberType = folio.getSubscriberType();
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioDownloadCompleted(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded() && folioId != null && !folioId.isEmpty()) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
			e1.folioFulfillmentId = folioId;
			e1.folioName = folioName;
			e1.purchaseType = purchaseType;
			e1.subscriberId = subscriberId;
			e1.subscriberType = subscriberType;
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioOverlayView(String folioOverlayName, OverlayType folioOverlayType, int stackIndex, int screenIndex) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
		}
		
		return result;
	}
	
	public boolean trackFolioOverlayStartedAtCurrentPosition(String folioOverlayName, OverlayType folioOverlayType) {
		// Uses the last stored stack and screen indices and no triggering overlay.
		return trackFolioOverlayStarted(folioOverlayName, folioOverlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}
	
	public boolean trackFolioOverlayStarted(String folioOverlayName, OverlayType folioOverlayType, int stackIndex, int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, folioOverlayName, folioOverlayType);
			e1.stackId = String.valueOf(stackIndex);
			e1.screenId = String.valueOf(screenIndex);
			e1.engagementType = engagementType;
			e1.triggeringOverlayId = triggeringOverlayId;
			e1.triggeringOverlayType = triggeringOverlayType;
			
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioOverlayStopped(String folioOverlayName, OverlayType folioOverlayType) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, folioOverlayName, folioOverlayType);
			result = sendTrackEvent(e1);
		}		
		
		return result;
	}
	
	/**
	 * Length and offset are divided by 1000 with integer division, which truncates; for example,
	 * 90500 becomes 90. The queued result is discarded.
	 */
	public void trackFolioVideoOverlayStarted(String folioOverlayName, int stackIndex, 
			int screenIndex, int videoLength, int videoOffset) {
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, folioOverlayName, OverlayType.VIDEO);
			e1.stackId = String.valueOf(stackIndex);
			e1.screenId = String.valueOf(screenIndex);
			e1.videoLength = videoLength / 1000; 
			e1.videoOffset = videoOffset / 1000;
			
			sendTrackEvent(e1);
		}
	}
	
	/**
	 * Uses the same truncating division as the start event and records only the offset.
	 */
	public void trackFolioVideoOverlayStopped(String folioOverlayName, int stackIndex, 
			int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, folioOverlayName, OverlayType.VIDEO);
			e1.stackId = String.valueOf(stackIndex);
			e1.screenId = String.valueOf(screenIndex);
			e1.videoOffset = videoOffset / 1000;
			
			sendTrackEvent(e1);
		}
	}
	
	public void trackFolioVideoOverlayPaused(String folioOverlayName, int stackIndex, 
			int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, folioOverlayName, OverlayType.VIDEO);
			e1.stackId = String.valueOf(stackIndex);
			e1.screenId = String.valueOf(screenIndex);
			e1.videoOffset = videoOffset / 1000;
			
			sendTrackEvent(e1);
		}
	}
	
	public void trackFolioVideoOverlayResumed(String folioOverlayName, int stackIndex, 
			int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, folioOverlayName, OverlayType.VIDEO);
			e1.stackId = String.valueOf(stackIndex);
			e1.screenId = String.valueOf(screenIndex);
			e1.videoOffset = videoOffset / 1000;
			
			sendTrackEvent(e1);
		}
	}
	
	/**
	 * Links from an application overlay are tracked as app clicks and all others as folio clicks;
	 * the source id and type fill the overlay fields.
	 */
	public boolean trackURLClicks(String url, UrlDestination urlDestination, String urlSourceId, OverlayType urlSourceType) {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {			
			TrackEventType eventType = TrackEventType.FOLIO_URL_CLICK;
			if (urlSourceType == OverlayType.APPLICATION) {
				eventType = TrackEventType.APP_URL_CLICK;
			}
			TrackEvent e1 = getBasicEvent(eventType);
			e1.url = url;
			e1.urlDestination = urlDestination;
			e1.overlayName = urlSourceId;
			e1.overlayType = urlSourceType;
			result = sendTrackEvent(e1);
		}
		
		return result;
	}
	
	public boolean trackFolioEndOfArticleReached() {
		boolean result = false;
		
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent e1 = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
			
			result = sendTrackEvent(e1);
		}
		return result;
	}

    /**
     * True after the folio activity stopped during a configuration change and before it resumed
     * again.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
        return _folioActivityChangingConfiguration;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trackActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivityResumed(activity);

        // The folio activity is matched by its class name relative to the app package; resuming it
        // clears the configuration-change flag.
        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

        // Recording the flag when the folio activity stops, and clearing it on resume, keeps it
        // true only while that activity is being recreated for a configuration change.
        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }
}
