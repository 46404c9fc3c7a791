/*
 * Dagger binding that supplies HttpUrlConnectionFactory: get() simply calls the no-argument
 * constructor. There are no dependencies to link, and the true flag passed to the Binding
 * constructor marks the binding as a singleton.
 */
package is.today.restaurants.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory>
        implements
            Provider<HttpUrlConnectionFactory> {

    public HttpUrlConnectionFactory$$InjectAdapter() {

        super("is.today.restaurants.net.HttpUrlConnectionFactory",
                "members/is.today.restaurants.net.HttpUrlConnectionFactory", true,
                HttpUrlConnectionFactory.class);
    }

    @Override
    public HttpUrlConnectionFactory get() {

        return new HttpUrlConnectionFactory();
    }
}
