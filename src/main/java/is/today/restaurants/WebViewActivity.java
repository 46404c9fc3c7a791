package is.today.restaurants;

/**
 * The in-app browser as the JavaScript dialog API starts it, with the page in the {@code url} extra.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
