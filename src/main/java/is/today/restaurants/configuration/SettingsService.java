/*
 * Holds the application's key/value settings, loaded from LocalSettingsReader, and overlays the
 * endpoint entries with values fetched through ConfigService from a configuration service. If a
 * configuration service origin is set, the constructor starts a background fetch when online, or
 * else waits on the network-changed signal and fetches once the device is back online. getString
 * also runs the fetch inline for endpoint keys while endpoints are still missing. The refresher
 * writes into the shared _settings map and unregisters the network handler after a successful
 * fetch.
 */
package is.today.restaurants.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.library.model.Marketplace;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * SettingsService controls the application's settings
 */
@Singleton
public class SettingsService {
	/**
	 * Maps each local endpoint setting key to the name the configuration service response uses for
	 * it; membership here also decides which keys make getString trigger a fetch.
	 */
	static Map<String, String> _endpointMap = new HashMap<String, String>();

	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}

	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	private Map<String, Object> _settings;
	private Runnable _endpointSettingsRefresher = new Runnable() {
		// Synchronized on the Runnable, so a background run and an inline run from getString
		// serialize; the later one sees the endpoints already retrieved and does nothing.
		public synchronized void run() {
			if (_configService.hasRetrievedEndpoints() == false) {
				// None of the keys read here are in _endpointMap, so these getString calls never
				// re-enter the refresher.
				final ConfigService.ViewerRoleResponse endpoints = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), getString("AccountId"), getString("IntegratorId"), null);
				
				// Rechecked because the fetch can fail; only on success are endpoints applied and
				// the handler removed, so a failed fetch is retried later.
				if (_configService.hasRetrievedEndpoints()) {
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
					for (Map.Entry<String, String> e : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + e.getKey() + " : " + endpoints.endpoints.get(e.getValue()));

						String endpointFromService = endpoints.endpoints.get(e.getValue());
						// When a local value exists, the service supplies scheme, host and port
						// and the local path is appended (see replaceRootPath).
						if (_settings.containsKey(e.getKey())){
							Object endpointObj = _settings.get(e.getKey());
							String endpointFromConfig =  endpointObj.toString();
							endpointFromService = replaceRootPath(endpointFromService, endpointFromConfig);
						}
						_settings.put(e.getKey(), endpointFromService);
					}
					
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};

	/**
	 * Stays registered until a fetch succeeds; each network change starts a background fetch only
	 * while online.
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo e) {
			if (_networkUtils.isOnline())
			{
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};

	@Inject
	public SettingsService(final ConfigService configService, LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils)
	{
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;
		// The refresher later writes endpoint values into this same map reference.
		_settings = _localSettingsReader.getSettings();

		// Without an origin, local endpoint values are used unchanged and no fetch is ever
		// started.
		if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			} else {
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		} else {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}

	/**
	 * Example: a service path /a and a local path /b give the service scheme, host and port with
	 * path /a/b; queries are dropped. If either string fails to parse, the local value is
	 * returned.
	 */
	private String replaceRootPath(String endpointFromService, String endpointFromConfig) {
		URL endpointFromServiceUrl, endpointFromConfigUrl;
		String endpoint = endpointFromConfig ;
		try {
			endpointFromServiceUrl = new URL(endpointFromService);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service."+endpointFromService);
			return endpoint;
		}
		try {
			endpointFromConfigUrl = new URL(endpointFromConfig);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting."+endpointFromConfig);
			return endpoint;
		}
		try {
			endpointFromServiceUrl = new URL(endpointFromServiceUrl.getProtocol(), endpointFromServiceUrl.getHost(), endpointFromServiceUrl.getPort(), endpointFromServiceUrl.getPath() + endpointFromConfigUrl.getPath());
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
		}
		// If composing failed, this is the parsed service URL without the local path.
		endpoint = endpointFromServiceUrl.toString();
		return endpoint;
	}

	public String getString(String key)
	{
		// For endpoint keys a missing fetch runs on the calling thread, waiting on the refresher's
		// lock if a background run is in progress.
		if (_endpointMap.containsKey(key)) {
			if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))){
				if (_configService.hasRetrievedEndpoints() == false) {
					if (_networkUtils.isOnline()) {
						_endpointSettingsRefresher.run();
					}
				}
			}
		}
		// Absent keys yield null; values read here must be Strings.
		return (String) _settings.get(key);
	}

	public Integer getInteger(String key) {
		String val = getString(key);
		if (val != null) {
			// Ints.tryParse gives null for non-integer text: "12" gives 12, "12.5" or "abc" give
			// null.
			return Ints.tryParse(val);
		} else {
			return null;
		}
	}

	public Float getFloat(String key) {
		String val = getString(key);
		if (val != null) {
			return Floats.tryParse(val);
		} else {
			return null;
		}
	}

	public Boolean getBoolean(String key) {
		String val = getString(key);
		if (val != null) {
			// Only true or false, in any letter case, map to a value; "yes" or "1" give null.
			if ("true".equalsIgnoreCase(val)) {
				return true;
			} else if ("false".equalsIgnoreCase(val)) {
				return false;
			}
			else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Marketplace getMarketplace() {
		Marketplace marketplace;
		try {
			if (getString("Marketplace").equals("GooglePlay")) {
				marketplace = Marketplace.GOOGLE;
			} else if (getString("Marketplace").equals("Amazon")) {
				marketplace = Marketplace.AMAZON;
			} else if (getString("Marketplace").equals("Samsung")) {
				marketplace = Marketplace.SAMSUNG;
			} else {
				marketplace = Marketplace.NONE;
			}
		} catch (Throwable t) {
			// A missing Marketplace setting makes equals throw on null; that case, like any
			// unrecognized value, becomes NONE.
			marketplace = Marketplace.NONE;
		}

		return marketplace;
	}

	@SuppressWarnings("unchecked")
	public Collection<TargetDimension> getSupportedRenditions() {
		// Reads the map directly, so no endpoint fetch happens, and the stored object must already
		// be a collection of TargetDimension.
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}

	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> renditions = getSupportedRenditions();
		if (renditions != null && renditions.size() > 0) {
			// Joins each element's toString with commas; an empty or missing collection gives
			// null, not an empty string.
			return Joiner.on(",").join(renditions);
		} else {
			return null;
		}
	}

	public boolean isAdobeContentViewer()
	{
		// True when AccountId is null or empty.
		return Strings.isNullOrEmpty(this.getString("AccountId"));
	}

	public boolean isInstantViewingTurnedOn() {
		return false;
	}
}
