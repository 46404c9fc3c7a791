/*
 * Drives the app's EntitlementService against the local server started before each test.
 * Scenarios: a sign-in yielding ticket, token and user name; an empty entitlement list; sign-out;
 * a queued re-authentication; refused credentials; and refused receipts. _handler is registered on
 * the service's authentication signal in setUp and appends every dispatched value to
 * _authenticationChanges, which tests read as the sequence of sign-in and sign-out events.
 */
package is.today.restaurants.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
import is.today.restaurants.entitlement.exceptions.ReceiptRegistrationException;
import is.today.restaurants.purchasing.Receipt;
import is.today.restaurants.signal.Signal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, entitlements, sign-out and receipts through the app's EntitlementService against the stand-in
 * entitlement server (accounts in stubs/server/accounts.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	private EntitlementService _service;
	/**
	 * One entry per dispatch, so List.of(true, false) means exactly one sign-in followed by one
	 * sign-out.
	 */
	private final List<Boolean> _authenticationChanges = new ArrayList<>();
	/** Kept in a field: signals hold their handlers weakly. */
	private final Signal.Handler<Boolean> _handler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(Boolean authenticated)
		{
			_authenticationChanges.add(authenticated);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// The server must be up before the service is taken from the graph and the handler
		// attached.
		StandInServer.start();
		_service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		_service.getAuthenticationChangedSignal().add(_handler);
	}

	@Test
	public void signsInListsFreeEntitlementsOnlyAndSignsOut() throws Exception
	{
		assertTrue(_service.authenticate("reader@example.com", "letmein", null));
		assertNotNull(_service.getTicket());
		assertNotNull(_service.getToken());
		assertEquals("reader@example.com", _service.getUserName());
		// A successful sign-in dispatches true exactly once.
		assertEquals(List.of(true), _authenticationChanges);

		// The sample library sells nothing and has no free folio with a product id: no entitlement is granted,
		// and the signed-in state survives the answer.
		assertEquals(new ArrayList<Entitlement>(), _service.getEntitlements());
		assertTrue(_service.isAuthenticated());

		String ticket = _service.getTicket();
		_service.logout();
		assertFalse(_service.isAuthenticated());
		assertNull(_service.getToken());
		assertNull(_service.getUserName());
		assertEquals(List.of(true, false), _authenticationChanges);
		// Logout clears the token and user name but leaves the ticket readable and unchanged.
		assertEquals(ticket, _service.getTicket());
	}

	/**
	 * An upgrade queues an authentication; the next ticket read signs in again with the stored token.
	 */
	@Test
	public void queuedAuthenticationSignsInAgainWithTheToken() throws Exception
	{
		assertTrue(_service.authenticate("reader@example.com", "letmein", null));
		// After queueAuthenticate, reading the ticket must still yield one and leave the service
		// signed in.
		_service.queueAuthenticate();
		assertNotNull(_service.getTicket());
		assertTrue(_service.isAuthenticated());
	}

	@Test
	public void refusesWrongAndEmptyCredentialsWithTheDialogsMessage() throws Exception
	{
		// A wrong password and an empty one are both refused the same way.
		String[][] refused = { { "reader@example.com", "wrong" }, { "reader@example.com", "" } };
		for (String[] credentials : refused)
		{
			try
			{
				_service.authenticate(credentials[0], credentials[1], null);
				fail("signed in as " + credentials[0] + " / " + credentials[1]);
			}
			catch (EntitlementException e)
			{
				assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
				// The exception's user-facing text must equal the login dialog's localized
				// resource string, not a server message.
				assertEquals(MainApplication.getResourceString(R.string.login_error_invalid_credentials),
					e.getUserFacingErrorMessage());
			}
		}
		assertFalse(_service.isAuthenticated());
		assertNull(_service.getToken());
		// Refused attempts dispatch nothing at all.
		assertTrue(_authenticationChanges.isEmpty());
	}

	@Test
	public void receiptsAreRefusedAsInvalidPurchases() throws Exception
	{
		// The same receipt is offered as an issue purchase and as a subscription; each call must
		// throw ReceiptRegistrationException with INVALID_PURCHASE instead of returning.
		Receipt receipt = new Receipt("{\"productId\":\"restaurants.issue\",\"purchaseToken\":\"t\"}", "signature");
		try
		{
			_service.registerReceipt("restaurants.issue", receipt);
			fail("issue receipt registered");
		}
		catch (ReceiptRegistrationException e)
		{
			assertEquals(ViewerExceptionCode.INVALID_PURCHASE, e.getErrorCode());
		}
		try
		{
			_service.registerSubscriptionReceipt(receipt);
			fail("subscription receipt registered");
		}
		catch (ReceiptRegistrationException e)
		{
			assertEquals(ViewerExceptionCode.INVALID_PURCHASE, e.getErrorCode());
		}
	}
}
