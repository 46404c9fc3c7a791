/*
 * Parses the configuration XML into a flat map of names to endpoint URLs. parseViewerRoles
 * requires a root result element. Children of endpoints are copied as tag-name to text pairs.
 * Children of apis choose the highest api version in the supported range, resolve its auth URL,
 * and store it under external_signin, with the version under external_signin_version. Unknown tags
 * are logged and skipped, I/O and pull-parser errors are rethrown as ConfigParserException, and
 * the stream is closed when parsing ends.
 */
package is.today.restaurants.configuration;

import com.google.common.base.Strings;

import is.today.restaurants.configuration.exceptions.ConfigParserException;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.BaseXmlParser;
import is.today.restaurants.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that knows how to parse and deserialize DPS <code>ConfigService</code> XML messages into Strings.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
	
	/**
	 * Together with the maximum below, this is the inclusive range of api versions that parseApis
	 * accepts; it is currently 1 to 2.
	 */
	private int _minimumSupportedApiVersion = 1;
	private int _maximumSupportedApiVersion = 2;
	
	@Inject
	public ConfigXmlParser() {
		// Default constructor.
	}
	
	public Map<String, String> parseViewerRoles(InputStream stream) throws ConfigParserException {
        final Map<String, String> viewerRoles = new HashMap<String, String>();
        try {		
			XmlPullParser parser = createParser(stream);
	        parser.nextTag();
	        // A root other than result makes require throw, and the catch below rethrows that as
	        // ConfigParserException.
	        parser.require(XmlPullParser.START_TAG, null, "result");
	        // The helpers consume each child element in full, so the next END_TAG reached here
	        // closes the root. If keys repeat across sections, putAll keeps the later value.
	        while (parser.next() != XmlPullParser.END_TAG){
	            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
	            String tagName = parser.getName();
	            
	            if (tagName.equals("apis")) {
	        		viewerRoles.putAll(parseApis(parser));
	            } else if (tagName.equals("endpoints")) {
	            	viewerRoles.putAll(parseEndpoints(parser));
	            } else {
	            	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
	                skipTag(parser); 
	            }
	        }
		} catch (IOException e) {
			throw new ConfigParserException(e);
		} catch (XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
			if (stream != null)
				try { stream.close(); } catch(Exception ignored) {}
		}
        
		return viewerRoles;
	}
	
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            	continue;
            // The child's tag name becomes the key. When a tag name repeats, the last value wins.
            endpoints.put(parser.getName(), readXmlTextNoFail(parser));
        }
        
        return endpoints;
	}
	
	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
		Map<String, String> endpoints = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "apis");
		String serviceAuthUrl = null;
		
		int highestSupportedVersion = 0;
		while (parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String tagName = parser.getName();
			if (tagName.equals("api")) {
				String versionString = parser.getAttributeValue(null, "version");
				// A missing version reaches parseInt as null and throws NumberFormatException. In
				// that case, as with any unparseable value, -1 remains, fails the minimum check,
				// and the element is skipped.
				int versionInt = -1;
				try {
					versionInt = Integer.parseInt(versionString);
				} catch (NumberFormatException e) {
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
				}
				if (_minimumSupportedApiVersion <= versionInt) {
					// Example: api elements with versions 2, 1 and 3 in that order. Version 2 is
					// parsed, 1 is skipped because it is not higher, and 3 is skipped because it
					// exceeds the maximum, so the result reports version 2.
					if (versionInt > highestSupportedVersion && versionInt <= _maximumSupportedApiVersion) {
						highestSupportedVersion = versionInt;
						serviceAuthUrl = parseApi(parser);
					} else {
						skipTag(parser);
					}
				} else {
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
					skipTag(parser);
				}
			} else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}
		
		// The two keys are added only when a URL was resolved; otherwise the returned map is
		// empty.
		if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
			endpoints.put("external_signin", serviceAuthUrl);
			endpoints.put("external_signin_version", Integer.toString(highestSupportedVersion));
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		
		return endpoints;
	}
	
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "api");
		String serviceAuthUrl = null;
		String serviceHost = null;
		String servicePath = null;
		while (parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String tagName = parser.getName();
		    if (tagName.equals("serviceHost")) {
		    	serviceHost = readXmlTextNoFail(parser);
		    } else if (tagName.equals("servicePath")) {
		    	servicePath = readXmlTextNoFail(parser);
		    } else if (tagName.equals("serviceAuthURL")) {
		    	serviceAuthUrl = readXmlTextNoFail(parser);
		    } else {
		    	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
		    	skipTag(parser);
		    }
		}
		
		// An explicit serviceAuthURL wins. Otherwise, when serviceHost is present, it is joined
		// with servicePath, using an empty path if that is missing. With neither, the method
		// returns null.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}
		
		return serviceAuthUrl;
	}
}
