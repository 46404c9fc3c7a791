/*
 * Operation that registers a purchase receipt with the entitlement service, then records on the
 * folio whether it is entitled by subscription or by receipt, and saves the folio.
 * OperationFactory.createRegisterReceipt builds it, injects it and calls postConstruct.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.purchasing.Product;
import is.today.restaurants.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {
    private Folio _folio;
    private Receipt _receipt;

    @Inject
    EntitlementService _entitlementService;

    protected RegisterReceipt(Folio folio, Receipt receipt) {
        super(true);
        _folio = folio;
        _receipt = receipt;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        // Subscription receipts are registered without a folio id; any other product type is
        // registered against this folio. An exception here leaves doWork before the folio changes.
        if(_receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        FolioDescriptor folioUpdates = new FolioDescriptor();
        folioUpdates.id = _folio.getId();
        folioUpdates.entitlementType = (_receipt.type == Product.Type.SUBSCRIPTION) ? "subscription" : "receipt";

        _folio.updateWith(_key, folioUpdates);

        // A database error while saving is only logged, so the operation does not fail after the
        // receipt has been registered.
        try {
            _folio.persist();
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
}
