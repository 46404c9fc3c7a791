package is.today.restaurants.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an action to be performed for the Javascript API from a message that javascript has sent.
 */
public class JsApiAction {
  private static final Pattern _pathPattern = Pattern.compile("\\.");
  public final String action;
  public final String path;
  public final JSONObject data;
  
  /**
   * All three keys are required; a missing one, or data that is not an object, throws.
   */
  public JsApiAction(JSONObject messageData) throws JSONException  {
    action = messageData.getString("action");
    path = messageData.getString("path");
    data = messageData.getJSONObject("data");
  }
  
  public String getDestination() {
    // Text before the first dot; e.g. "dialogService.open" gives "dialogService", and a path
    // without dots is returned whole.
    return _pathPattern.split(path)[0];
  }
}
