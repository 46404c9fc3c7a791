/*
 * Mediator that routes a WebView's JavaScript API traffic to seven native API services. It
 * registers each service in the inherited _services map under the name that service reports, and
 * tags its ready and actions events with reading-specific event types.
 */
package is.today.restaurants.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {

  @Inject TransactionApi _transactionApi;
  @Inject DialogApi _dialogApi;
  @Inject DeviceApi _deviceApi;
  @Inject ConfigurationApi _configurationApi;
  @Inject AnalyticsApi _analyticsApi;
  @Inject ReadingApi _readingApi;
  @Inject FolioDataApi _folioDataApi;

  public ReadingApiMediator(WebView webView) {
    super(webView);
    // Each entry is keyed by the service's own getName() value.
    _services.put(_readingApi.getName(), _readingApi);
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
    _services.put(_folioDataApi.getName(), _folioDataApi);
  }

  @Override
  protected String getJsApiReadyEventType() {
    return "ReadingAPIReady";
  }

  @Override
  protected String getJsApiActionsEventType() {
    return "ReadingAPIActions";
  }
}
