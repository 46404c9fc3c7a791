package is.today.restaurants.net;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates {@link HttpURLConnection}s for given URLs.
 */

@Singleton
public class HttpUrlConnectionFactory {

    // ------------------------------------------------
    // constructors
    // ------------------------------------------------

    @Inject
    public HttpUrlConnectionFactory() {

    }

    // ------------------------------------------------
    // public getters
    // ------------------------------------------------

    /**
     * Create a {@link HttpURLConnection} for the given URL.
     *
     * @param url   The URL requested
     * @return      The {@link HttpURLConnection}, or null if it could not be opened
     */
    public HttpURLConnection createConnection(final String url) {

        // Every failure path returns null, so callers must check the result.
        URL urlInstance;
        HttpURLConnection connection = null;

        try {

            // A null or malformed url throws MalformedURLException here. It is logged, and null is
            // returned.
            urlInstance = new URL(url);
            // openConnection does not contact the server yet. The scheme must be HTTP or HTTPS,
            // because any other scheme makes this cast throw ClassCastException, which these
            // catches do not handle.
            connection = (HttpURLConnection) urlInstance.openConnection();

        }
        catch (final MalformedURLException e) {

            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        catch (final IOException e) {

            DpsLog.e(DpsLogCategory.NETWORK, e);
        }

        return connection;
    }
}
