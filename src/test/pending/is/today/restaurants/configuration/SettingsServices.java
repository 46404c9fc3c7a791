package is.today.restaurants.configuration;

import android.content.Context;

import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

/**
 * Builds the SettingsService on the app's own settings file for tests that cannot use the application graph yet
 * (its parts are package-private).
 */
public class SettingsServices {
    public static SettingsService create(Context context, NetworkUtils networkUtils) {
        return new SettingsService(new ConfigService(new ConfigXmlParser(), new HttpUtils()), new LocalSettingsReader(context), new BackgroundExecutor(), networkUtils);
    }
}
