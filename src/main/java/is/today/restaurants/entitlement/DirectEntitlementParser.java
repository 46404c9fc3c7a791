/*
 * Builds the XML credentials body for a sign-in request and reads the server's sign-in reply into
 * a DirectEntitlementResponse. Reading relies on createParser, readXmlTextNoFail and skipTag
 * inherited from BaseXmlParser. Every failure while reading is rethrown as
 * DirectEntitlementParserException, and the input stream is closed whether or not parsing
 * succeeds.
 */
package is.today.restaurants.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import is.today.restaurants.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for direct entitlement sign-in requests and responses.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

	@Inject
	DirectEntitlementParser() {}
	
	/**
	 * Create a credentials payload for use with direct entitlement.
	 * @param emailAddress
	 * @param password
	 * @return the escaped XML credentials element
	 */
	public String createCredentialsPayload(String emailAddress, String password) throws DirectEntitlementParserException {
		
		// The content escaper rewrites &, < and >, so a password such as a<b&c is sent as
		// a&lt;b&amp;c and cannot open or close elements in the payload.
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", 
				//if null, escaper causes an exception
				escaper.escape(emailAddress == null ? "" : emailAddress), 
				escaper.escape(password == null ? "" : password));
	}
	
	/**
	 * A null stream skips parsing and returns the defaults: httpResponseCode -1, a null token and
	 * a null errorCode.
	 */
	public DirectEntitlementResponse parseSignInResponse(InputStream responseStream) throws DirectEntitlementParserException {

		DirectEntitlementResponse entitlementResponse = new DirectEntitlementResponse();

		if (responseStream != null) {
			try	{
				XmlPullParser parser = createParser(responseStream);
				// Only start tags are acted on; text and other events are passed over, and the
				// first END_TAG met ends the loop.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String tagName = parser.getName();
					if (tagName.equals("result")) {
						// A missing httpResponseCode attribute gives parseInt a null, which throws
						// NumberFormatException and is wrapped below like a non-numeric value.
						entitlementResponse.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
						entitlementResponse.errorCode = parser.getAttributeValue(null, "errorCode");
					}					
					else if (tagName.equals("authToken")) {
						entitlementResponse.token = readXmlTextNoFail(parser);							
					}
					else {
						// Unknown elements are skipped whole, so their children are never mistaken
						// for result or authToken.
						skipTag(parser);
					}
				}

			} catch (IOException e) {
				throw new DirectEntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException(e);
			} catch (NumberFormatException e) {
				throw new DirectEntitlementParserException(e);
			}finally {
				// The stream is closed here even when parsing fails, so callers must not reuse it;
				// errors from close are ignored.
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception ex) {
					}
				}
			}
		}

		return entitlementResponse;
	}
}
