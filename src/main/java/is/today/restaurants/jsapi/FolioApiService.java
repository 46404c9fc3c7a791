/*
 * Shared base for JavaScript bridge services that mirror Folio model objects: it converts a folio
 * into the JSON shape JavaScript expects and pushes incremental updates when the folio changes.
 * init builds two signal handlers, and addFolioSignals registers them on a folio's change signal
 * and on the add and remove signals of its current operations, so init has to run before
 * addFolioSignals. Property changes are renamed through FOLIO_PROP_NAME_MAP and valued by
 * getFolioJsonValue, and derived fields such as state and entitlement codes are recomputed from
 * the folio. Every resulting update goes to the subclass's sendFolioUpdate.
 */
package is.today.restaurants.jsapi;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioPurchase;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationOwner;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {
   
  /**
   * Various folio properties that might cause a state change if they have changed
   */
  static final protected List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");
  
  /**
   * Map of the various folio properties that need to be sent down to the web.
   * 
   * The key for the map is the model property name, and the value is the name of the
   * folio property that JS is expecting
   */
  static final protected Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
    put("id", "id");
    put("downloadSize", "downloadSize");
    put("magazineTitle", "title");
    put("canDownload", "isDownloadable");
    put("isViewable", "isViewable");
    put("canArchive", "isArchivable");
    put("canUpdate", "isUpdatable");
    put("productId", "productId");
    put("folioNumber", "folioNumber");
    put("date", "publicationDate");
    put("description", "folioDescription");
    put("price", "price");
    put("filter", "filter");
    put("targetDimensions", "targetDimensions");
    put("canPurchase", "isPurchasable");
    put("entitlementType", "entitlementType");
    put("hasSections", "hasSections");
    // isFree is sent under the JavaScript name broker, and its value is a store name from
    // getFolioBroker rather than a boolean.
    put("isFree", "broker");
    put("isCompatible", "isCompatible");
    put("state", "state");
    put("currentTransactions", "currentTransactions");
    put("isThirdPartyEntitled", "isThirdPartyEntitled");
    // storeDescription, not description, fills JavaScript's description field; the model's
    // description goes out as folioDescription.
    put("storeDescription", "description");
  }};
  
  /**
   * Both handlers stay null until init runs, and addFolioSignals and removeFolioSignals pass
   * whatever these fields hold, so removal only detaches the same handler objects that were added.
   */
  private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
  private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;
  
  protected void init() {
    _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
      @Override
      public void onDispatch(List<PropertyChange<Folio>> t) {
        onFolioChanged(t);
      }
    };
    
    _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
      @Override
      public void onDispatch(List<Operation<?>> items) {
        onFolioCurrentOperationsChanged(items);
      }
    };
  }
 
  /**
   * Called when one of the folio properties has changed.  Send the new data to javascript.
   */
  protected void onFolioChanged(List<PropertyChange<Folio>> t) {
    try {
      JSONObject update = new JSONObject();
      Folio folio = null;
      boolean isStateChange = false;

      for (PropertyChange<Folio> propertyChange : t) {
        // The folio is taken from the first change and every change in the batch is applied to it;
        // an empty list leaves it null, so nothing is sent.
        if (folio == null) {
          folio = propertyChange.getChangedObject();
        }

        String javascriptPropertyName = FOLIO_PROP_NAME_MAP.get(propertyChange.getPropertyName());
        // Names with no branch in getFolioJsonValue, such as currentStateChangingOperation and
        // isInstalled, yield null and are skipped below, yet they still mark a state change.
        Object newValue = getFolioJsonValue(folio, propertyChange.getPropertyName(), propertyChange.getNewValue());

        if (javascriptPropertyName != null && newValue != null) {
          update.put(javascriptPropertyName, newValue);
        }

        if (FOLIO_STATE_PROPERTIES.contains(propertyChange.getPropertyName())) {
          isStateChange = true;
        }

         // isThirdPartyEntitled is derived from the entitlement type, so it is recomputed from the
         // folio whenever the type changes.
         if ("entitlementType".equals(propertyChange.getPropertyName())) {
          update.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
        }
      }
      
      // if one of the state properties changed, send down the aggregate folio state
      if (isStateChange) {
        // getFolioState returns null while an archive runs, and org.json's put with a null value
        // removes the key instead of sending null.
        update.put("state", getFolioState(folio));
      }

      // Nothing is sent when every change was unmapped or null and no state property changed.
      if (folio != null && update.length() > 0) {
        sendFolioUpdate(update, folio);
      }
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }
  
  /**
   * Send the current set of folio operations to javascript
   */
  protected void onFolioCurrentOperationsChanged(List<Operation<?>> item) {
    // The first operation's owner identifies the folio, and the full key set of that folio's
    // current operations is sent rather than only the operations in this dispatch, so adds and
    // removes both yield the complete list. An empty list or an owner that is not a Folio sends
    // nothing.
    if (item.size() > 0) {
      OperationOwner operationOwner = item.get(0).getOwner();
      
      if (operationOwner instanceof Folio) {
        Folio folio = (Folio)operationOwner;
        JSONArray currentTransactionsJson = new JSONArray();
        
        for (String key: folio.getCurrentOperations().keySet())  {
          currentTransactionsJson.put(key);
        }
        
        JSONObject update = new JSONObject();
        try {
          update.put("currentTransactions", currentTransactionsJson);
          sendFolioUpdate(update, folio);
        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
      }
    }
  }
  
  protected void addFolioSignals(Folio folio) {
    if (folio != null) {
      folio.getChangedSignal().add(_folioChangedHandler);
      
      folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
      folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
    }
  }
  
  protected void removeFolioSignals(Folio folio) {
    if (folio != null) {
      folio.getChangedSignal().remove(_folioChangedHandler);
      
      folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
      folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
    }
  }
  
  /**
   * Convert a folio to it's Javascript representation
   */
  protected JSONObject getFolioJson(Folio folio) throws JSONException {
    JSONObject folioJson = new JSONObject();
    
    folioJson.put("type", "Folio");
    
    for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
      Object jsonValue = getFolioJsonValue(folio, entry.getKey(), null);
      // Because org.json drops a key whose value is null, properties that resolve to null, such as
      // a missing date or the state during an archive, are left out of the object.
      folioJson.put(entry.getValue(), jsonValue);
    }
    
    return folioJson;
  }
  
  protected String getFolioBroker(Folio folio) {
    return folio.isFree() ? "noChargeStore" : "appleStore";
  }
  
  /**
   * Generate the current state of the folio from its various properties
   */
  protected Integer getFolioState(Folio folio) {
    Integer state = 0;
    Operation operation = folio.getCurrentStateChangingOperation();
    
    // if the folio is in the middle of a state change, use the state associated with that operation
    if (operation != null) {
          // A running BaseFolioDownload gives 201 and a FolioPurchase 101, while a FolioArchive
          // returns null at once so no state is reported. Any other operation type leaves state at
          // 0 and falls through to the checks below.
          if (operation instanceof BaseFolioDownload) {
        state = 201;
      }
      else if (operation instanceof FolioPurchase) {
        state = 101;
      }
      else if (operation instanceof FolioArchive) {
        return null;
      }
    }
    
    // otherwise, determine the state based on the folio's state
    if (state.intValue() == 0) {
      // Checks run in priority order: an installed folio reports 1000 even if it could also be
      // downloaded or purchased; one not installed but downloadable reports 200, one only
      // purchasable 100, and one meeting none of these 50.
      if (folio.isInstalled()) {
        state = 1000;
      }
      else if (folio.canDownload()) {
        state = 200;
      }
      else if (folio.canPurchase()) {
        state = 100;
      }
      else {
        state = 50;
      }
    }
    
    return state;
  }
  
  /**
   * Convert the folio entitlement type (ie. integrator, subscription) to its number
   * equivalent
   */
  protected int getFolioEntitlementType(Folio folio) {
    String folioEntitlementType = folio.getEntitlementType();
    
    // A non-empty type always takes precedence over isFree, and a string outside the five known
    // ones yields 0. Only a null or empty type falls back to isFree, giving 1 for a free folio and
    // 0 otherwise.
    if (!Strings.isNullOrEmpty(folioEntitlementType)) {
      if (folioEntitlementType.equals("free")) {
        return 1; 
      } else if (folioEntitlementType.equals("receipt")) {
        return 2;
      } else if (folioEntitlementType.equals("subscription")) {
        return 3;
      } else if (folioEntitlementType.equals("integrator")) {
        return 4;
      } else if (folioEntitlementType.equals("promotion")) {
        return 5;
      }
    }
    else if (folio.isFree()) {
      return 1;
    }
    
    return 0;
  }

    protected String getFolioPrice(Folio folio) {
    // Free folios show a localized label from the app's string resources in place of their price.
    return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.js_service_key_free) : folio.getPrice();
  }

  /**
   * Get a particular folio property value in the appropriate JSON type
   */
  protected Object getFolioJsonValue(Folio folio, String propertyName, Object newValue) {
    // Plain fields return a non-null newValue from a change event as is and otherwise read the
    // folio's getter. Derived fields (hasSections, isFree, price, entitlementType, state,
    // currentTransactions, isThirdPartyEntitled) ignore newValue and are always computed from the
    // folio. A name with no branch returns null.
    Object returnValue = null;

    if (propertyName.equals("id")) {
      returnValue = newValue == null ? folio.getId() : newValue;
    } else if (propertyName.equals("downloadSize")) {
      returnValue = newValue == null ? folio.getDownloadSize() : newValue;
    } else if (propertyName.equals("magazineTitle")) {
      returnValue = newValue == null ? folio.getMagazineTitle() : newValue;
    } else if (propertyName.equals("canDownload")) {
      returnValue = newValue == null ? folio.canDownload() : newValue;
    } else if (propertyName.equals("isViewable")) {
      returnValue = newValue == null ? folio.isViewable() : newValue;
    } else if (propertyName.equals("canArchive")) {
      returnValue = newValue == null ? folio.canArchive() : newValue;
    } else if (propertyName.equals("canUpdate")) {
      returnValue = newValue == null ? folio.canUpdate() : newValue;
    } else if (propertyName.equals("canPurchase")) {
      returnValue = newValue == null ? folio.canPurchase() : newValue;
    } else if (propertyName.equals("productId")) {
      returnValue = newValue == null ? folio.getProductId() : newValue;
    } else if (propertyName.equals("folioNumber")) {
      returnValue = newValue == null ? folio.getFolioNumber() : newValue;
    } else if (propertyName.equals("date")) {
      // Dates are sent as epoch milliseconds: a Date in newValue wins, any other newValue falls
      // back to the folio's date, and a folio without a date yields null; a newValue of new
      // Date(0) gives 0L.
      returnValue = newValue != null && newValue instanceof Date ? Long.valueOf(((Date)newValue).getTime()) : folio.getDate() != null ? Long.valueOf(folio.getDate().getTime()) : null;
    } else if (propertyName.equals("description")) {
      returnValue = newValue == null ? folio.getDescription() : newValue;
    } else if (propertyName.equals("filter")) {
      returnValue = newValue == null ? folio.getFilter() : newValue;
    } else if (propertyName.equals("targetDimensions")) {
      // Target dimensions go out as their toString text, or null when the folio has none; a
      // non-null newValue passes through unconverted.
      returnValue = newValue == null ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()) : newValue;
    }
    else if (propertyName.equals("isCompatible")) {
      returnValue = newValue == null ? folio.isCompatible() : newValue;
    }
    else if (propertyName.equals("hasSections")) {
      returnValue = false;
    }
    else if (propertyName.equals("isFree")) {
      returnValue = getFolioBroker(folio);
    }
    else if (propertyName.equals("price")) {
      returnValue = getFolioPrice(folio);
    }
    else if (propertyName.equals("entitlementType")) {
      returnValue = getFolioEntitlementType(folio);
    }
    else if (propertyName.equals("state")) {
      returnValue = getFolioState(folio);
    }
    else if (propertyName.equals("currentTransactions")) {
      JSONArray currentTransactionsJson = new JSONArray();
      returnValue = currentTransactionsJson;
      
      // Only the keys of the folio's current operations are sent, the same list
      // onFolioCurrentOperationsChanged builds.
      for (String key: folio.getCurrentOperations().keySet())  {
        currentTransactionsJson.put(key);
      }
    }
    else if (propertyName.equals("isThirdPartyEntitled")) {
      // True only for the exact string integrator; a null entitlement type gives false.
      returnValue = "integrator".equals(folio.getEntitlementType());
    }
    else if (propertyName.equals("storeDescription")) {
      returnValue = newValue == null ? folio.getStoreDescription() : newValue;
    }
    return returnValue;
  }
  
  /**
   * Must be implemented in child classes to handle the folio update
   */
  abstract protected void sendFolioUpdate(JSONObject folioUpdate, Folio folio) throws JSONException;
}
