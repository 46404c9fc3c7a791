/*
 * Answers JavaScript folioDataService requests about the folio currently held by the viewer model,
 * using FolioViewUtils for article page counts and layout policy. getInitJson sends the path
 * together with initial article counts. call dispatches each request by method name to a handler
 * that builds a result and replies through sendSuccessUpdate or sendErrorUpdate, both echoing the
 * request's callbackId so JavaScript can match the reply. Section values are filled with the same
 * numbers as folio values.
 */
package is.today.restaurants.jsapi;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to interact with the Javascript Folio class.
 */
@Singleton
public class FolioDataApi extends JsApiService {
  
  /**
   * Each constant's ordinal is sent as errorCode, so NO_VALID_DATA is 0 and ARTICLE_NOT_DOWNLOADED
   * is 1; reordering the constants changes the codes JavaScript receives, and toString supplies
   * the errorMessage text.
   */
  private enum FolioDataError {
    NO_VALID_DATA("Relative index value is not in range"),
    ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");
    
    String _errorMessage;
    
    FolioDataError(String errorMessage) {
      _errorMessage = errorMessage;
    }
    
    @Override
    public String toString() {
      return _errorMessage;
    }
  }
  
  private FolioViewModel _folioViewModel;
  private FolioViewUtils _folioViewUtils;
  @Inject  
  FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils){
    _folioViewModel = folioViewModel;
    _folioViewUtils = folioViewUtils;
  }

  
  @Override
  public String getName() {
    return "folioDataService";
  }
  
  @Override
  protected JSONObject getInitJson() {
    JSONObject ret = null;
    
    try {
      ret = new JSONObject();
      JSONObject update = new JSONObject();
      ret.put("path", getName());
      Folio curFolio = _folioViewModel.getCurrentFolio();

      // include the article counts in the initial update
      if (curFolio != null) {
        update.put("totalArticlesInFolio", curFolio.getArticles().size());
        update.put("totalArticlesInSection", curFolio.getArticles().size());
      }
      
      ret.put("update", update);
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      ret = null;
    }
    
    return ret;
  }


  @Override
  protected void call(JsApiAction action) {
    try {
      String method = action.data.getString("method");
      // optInt yields 0 when callbackId is absent or not numeric, so such replies carry callback
      // 0, whereas a missing method throws and reaches the warning below.
      int callbackId = action.data.optInt("callbackId");
      Folio currentFolio = _folioViewModel.getCurrentFolio();
      // Without a current folio no reply of any kind is sent, for any method.
      if(currentFolio != null) {
        if( method.equals("getTotalArticlesInSection")) {
          JSONObject resultObject = new JSONObject();
          resultObject.put("totalArticlesInSection", currentFolio.getArticles().size());      
          sendSuccessUpdate(resultObject, callbackId);
        }
        else if (method.equals("getArticleMetaData")) {
          // A missing relativeIndex defaults to 0, which requests the article in focus.
          int relativeIndexValue = action.data.optInt("relativeIndex");
          sendArticleMetadata(currentFolio, relativeIndexValue, callbackId);
        }
        else if (method.equals("getArticlePosition")) {
            sendCurrentArticlePosition(currentFolio, callbackId);          
        } else {
          DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
        }
      }
    }
    catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  private void sendCurrentArticlePosition(Folio currentFolio, int callbackId) throws JSONException {
    JSONObject resultObject = new JSONObject();
    // The folio's scroll focus index is the article index, and the article's own focus index is
    // reported as the page number.
    int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();         
    Article currentArticleObj = currentFolio.getArticles().get(currentArticleIndex);
    
    resultObject.put("currentIndexInFolio", currentArticleIndex);      
    resultObject.put("currentIndexInSection", currentArticleIndex);      
    resultObject.put("currentPageNumber", currentArticleObj.getScrollPosition().getFocusIndex());      
    resultObject.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(currentArticleObj, null));   
    sendSuccessUpdate(resultObject, callbackId);
  }

  private void sendArticleMetadata(Folio currentFolio, int relativeIndexValue, int callbackId) throws JSONException {
    int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();
    int reqArticleIndex = 0;
    
    // In a right-binding folio a positive offset moves toward lower indexes: with focus 5 and
    // relativeIndex 2 the request resolves to article 3 there and to article 7 otherwise.
    if (currentFolio.isRightBinding()) {
      reqArticleIndex = currentArticleIndex - relativeIndexValue;
    } else {
      reqArticleIndex = currentArticleIndex + relativeIndexValue;
    }

    // An index outside the article list replies with NO_VALID_DATA; for example focus 0 and
    // relativeIndex -1 in a left-binding folio gives -1.
    if (reqArticleIndex < 0 || reqArticleIndex >= currentFolio.getArticles().size()) {
      sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
    } else {

      Article reqArticleObj = currentFolio.getArticles().get(reqArticleIndex);
      // Metadata comes from the article manifest, so an article whose manifest has not loaded
      // replies with ARTICLE_NOT_DOWNLOADED instead.
      if (reqArticleObj.isArticleManifestLoaded()) {

        JSONObject resultObject = new JSONObject();
        resultObject.put("title", reqArticleObj.getTitle());
        resultObject.put("description", reqArticleObj.getDescription());
        resultObject.put("author", reqArticleObj.getAuthor());
        resultObject.put("kicker", reqArticleObj.getKicker());
        resultObject.put("articleTOCPreviewURL", reqArticleObj.getTocThumbnail());
        resultObject.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(reqArticleObj, null) == LayoutType.HORIZONTAL);

        resultObject.put("hasFreePreview", false);
        sendSuccessUpdate(resultObject, callbackId);
      } else {
        sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
      }

    }
  }
  
  private void sendSuccessUpdate(JSONObject update, int callbackId) throws JSONException {
    JSONObject result = new JSONObject();
    // The caller's object is modified in place: status 1 and the callback id are added to it
    // before it is wrapped under an update key for sendUpdate.
    update.put("status", 1);
    update.put("callbackId", callbackId);
    result.put("update", update);
    sendUpdate(result);
  }

  private void sendErrorUpdate(int callbackId, FolioDataError errorCode) throws JSONException { 
    JSONObject result = new JSONObject();
    JSONObject update = new JSONObject();
    // Failure replies use status 0 and carry both the numeric code and its readable message.
    update.put("status", 0);
    update.put("callbackId", callbackId);
    update.put("errorCode", errorCode.ordinal());
    update.put("errorMessage", errorCode.toString());
    result.put("update", update);
    sendUpdate(result);
  }

}
