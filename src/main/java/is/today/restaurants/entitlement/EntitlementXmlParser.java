/*
 * Parses entitlement-server XML: ticket replies, entitlement-detail replies and error bodies. Each
 * public method builds a pull parser over a stream with the BaseXmlParser helpers, walks child
 * start tags, skips unknown tags and closes the stream in finally. Nested helpers require the
 * start tag they are given and loop until the matching END_TAG, so the caller's loop stays at its
 * own level. Each throw method always ends in an exception: first its specific status and code
 * pairs, then the shared mapping in throwGenericEntitlementError, then an UNKNOWN_ERROR fallback.
 */
package is.today.restaurants.entitlement;

import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
import is.today.restaurants.entitlement.exceptions.EntitlementsRetrievalException;
import is.today.restaurants.entitlement.exceptions.ReceiptRegistrationException;
import is.today.restaurants.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for ticket, entitlement and error responses of the entitlement server.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

	/**
	 * equals is called on these constants rather than on the parsed code, so a null errorCode
	 * simply fails to match.
	 */
	private final static Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	private final static Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
	
	@Inject
	public EntitlementXmlParser() {

	}
	
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException {

		TicketResponse ticketResponse = new TicketResponse();

		try	{

			XmlPullParser parser = createParser(inputStream);
			// nextTag moves to the root start tag, and require makes any root other than response
			// fail as an XmlPullParserException, which is wrapped below.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			
			// The loop handles direct children of the root and relies on each reader or skipTag
			// finishing its child, so the END_TAG that stops it is the root's own closing tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String tagName = parser.getName();
				
				if (tagName.equals("ticket")) {
					ticketResponse.ticket = readXmlTextNoFail(parser);
				}
				else if (tagName.equals("isLoggedIn")) {
					ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				}
				else {
					skipTag(parser);
				}
			}
		} catch (IOException e) {
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		}finally 
		{
			if (inputStream != null) {
				try 
				{
					inputStream.close();
				} catch (Exception ex) 
				{
				}
			}
		}

		return ticketResponse;
	}

	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException {

		EntitlementsResponse entitlementResponse = new EntitlementsResponse();
		// ticketResponse is created up front so ticket tags can be stored without a null check.
		// entitlements and integrators stay null when their tags are absent, which differs from an
		// empty list.
		entitlementResponse.ticketResponse = new TicketResponse();

		try	{

			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
			
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String tagName = parser.getName();
				if (tagName.equals("ticket")) {
					entitlementResponse.ticketResponse.ticket = readXmlTextNoFail(parser);
				}
				else if (tagName.equals("isLoggedIn")) {
					entitlementResponse.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				}
				else if (tagName.equals("entitlements")) {
					// parseEntitlements consumes the whole entitlements element, so this loop
					// resumes at the next sibling.
					entitlementResponse.entitlements = parseEntitlements(parser);					
				}
				else if (tagName.equals("integrators")) {
					entitlementResponse.integrators = parseIntegrators(parser);					
				}
				else {
					skipTag(parser);
				}
			}
		} catch (IOException e) {
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		}finally 
		{
			if (inputStream != null) {
				try 
				{
					inputStream.close();
				} catch (Exception ex) 
				{
				}
			}
		}

		return entitlementResponse;
	}
	
	/**
	 * Checks http status codes and internal status codes related to receipt registration.
	 * @throws EntitlementException Thrown with a corresponding error code
	 */
	public void throwReceiptRegistrationError(InputStream inputStream) throws EntitlementException {
		
		ResponseError error = parseError(inputStream);
		
		switch (error.responseCode) {
		case 400:
			if ("INVALID_PURCHASE".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);
			}
			else if ("INVALID_BROKER".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
			}
			else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
			}
			break;
		// A 503 with any code other than STORE_DOWN reaches the shared mapping and becomes
		// SERVICE_UNAVAILABLE.
		case 503:
			if ("STORE_DOWN".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
			}
			break;
		}
		
		throwGenericEntitlementError(error);
		
		//Didn't throw, there's an unknown error
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Checks http status codes and internal status codes related to getting entitlements.
	 * @throws EntitlementException 
	 */
	public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementException {
		
		ResponseError error = parseError(inputStream);
		
		// Only 503 with VERIFICATION_FAILED is specific here; any other 503 becomes
		// SERVICE_UNAVAILABLE in the shared mapping.
		switch (error.responseCode) {
		case 503:
			if (VERIFICATION_FAILED.equals(error.errorCode)) {
				throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
			}
			break;
		}
		
		throwGenericEntitlementError(error);
		
		//Didn't throw, there's an unknown error
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Checks http status codes and internal status codes related to parsing a ticket from the response.
	 * @throws EntitlementException 
	 */
	public void throwTicketParseError(InputStream inputStream) throws EntitlementException {
		
		//Don't return the error, regardless of the error, there's no valid ticket
		ResponseError error = parseError(inputStream);
		// No status is specific to tickets, so only the shared mapping applies before the
		// fallback.
		throwGenericEntitlementError(error);
		
		//Didn't throw, there's an unknown error
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Throws for 401, 404, 500 and 503 whatever the code; for 400 it throws only on INVALID_TICKET
	 * or INVALID_ARGUMENTS. Any other status returns normally, including 0 when no httpStatus was
	 * read, and the caller then throws its fallback. Of the thrown cases, only 401 passes false as
	 * the third argument.
	 */
	private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
		switch (error.responseCode) {
		case 400:
			if ("INVALID_TICKET".equals(error.errorCode)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
			}
			else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
			}
			break;
		case 401:
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
		case 404:
			throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
		case 500:
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
		case 503:
			throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
		}
	}
	
	/**
	 * The root element's name is not checked. Fields start as 0 and empty strings, so a body
	 * without these tags still yields an error object that the callers map to UNKNOWN_ERROR. Parse
	 * and read failures become EntitlementException UNKNOWN_ERROR without the original cause.
	 */
	private ResponseError parseError(InputStream inputStream) throws EntitlementException {
		
		ResponseError error = new ResponseError();
		
		try	{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String tagName = parser.getName();
				if (tagName.equals("httpStatus")) {
					// A non-numeric httpStatus makes parseInt throw NumberFormatException, which
					// is not caught here and reaches the caller unchecked.
					error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
				}
				else if (tagName.equals("errorCode")) {
					error.errorCode = readXmlTextNoFail(parser);
				}
				else if (tagName.equals("errorMessage")) {
					error.errorMessage = readXmlTextNoFail(parser);
				}
				else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
		} catch (IOException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
		} finally {
			if (inputStream != null) {
				try 
				{
					inputStream.close();
				} catch (Exception ex) 
				{
				}
			}
		}
		// The stream has already been closed by the finally block, so the caller cannot read it
		// again.
		return error;
	}
	/**
	 * The parser must be on the entitlements start tag. Entries come back in document order with
	 * duplicates kept; an element with no entitlement children gives an empty list.
	 */
	private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "entitlements");
		List<Entitlement> entitlements = new ArrayList<Entitlement>();  
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();			
			if (tagName.equals("entitlement")) {
				Entitlement entitlement = parseEntitlement(parser);
				entitlements.add(entitlement);
			}
			else {
				skipTag(parser);
			}
		}
		
		return entitlements;
	}
	
	private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Tags missing from the element leave the matching field null.
		parser.require(XmlPullParser.START_TAG, null, "entitlement");
		Entitlement entitlement = new Entitlement();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			if (tagName.equals("productId")) {
				entitlement.productId = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("source")) {
				// The source element fills the type field.
				entitlement.type = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("subscriberInfo")) {
				// subscriberInfo writes two fields into this same object rather than returning a
				// new one.
				parseSubscriberInfo(entitlement, parser);
			}
			else {
				skipTag(parser);
			}
		}
		
		return entitlement;
	}
	
	/**
	 * The parser must be on the integrators start tag. Each integratorDetails child becomes one
	 * entry in document order, and other children are skipped.
	 */
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
									
		parser.require(XmlPullParser.START_TAG, null, "integrators");			
			
		while (parser.next() != XmlPullParser.END_TAG)
		{				
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			
			if (tagName.equals("integratorDetails")) {
				IntegratorDetails integrator = parseIntegratorDetails(parser);
				integrators.add(integrator);
			}
			else {
				skipTag(parser);
			}
		}
		
		return integrators;
	}

	/**
	 * An integratorDetails element without integratorId or authToken leaves that field null.
	 */
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
			
		IntegratorDetails integrator = new IntegratorDetails();
		
		while (parser.next() != XmlPullParser.END_TAG)
		{				
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			
			if (tagName.equals("integratorId")) {
				integrator.id = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("authToken")) {
				integrator.authToken = readXmlTextNoFail(parser);
			}
			else 
			{
				skipTag(parser);
			}
		}
		
		return integrator;
	}
		
	/**
	 * Only id and type are read; other subscriber tags are skipped.
	 */
	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			
			if (tagName.equals("id")) {
				entitlement.subscriberId = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("type")) {
				entitlement.subscriberType = readXmlTextNoFail(parser);
			}
			else {
				skipTag(parser);
			}
		}
	}
	
	/**
	 * Defaults of 0 and empty strings stand in for parts the error body lacks, so string
	 * comparisons never see null.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
}
