/*
 * Dagger members-injection binding for WebOverlayView. attach asks the Linker for the factory
 * binding and for the superclass members binding. getDependencies reports both so the graph can
 * check them. injectMembers then fills the field and passes the object on to the superclass
 * binding. attach must run before injectMembers, because both bindings are null until it does.
 */
package is.today.restaurants.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory;
import is.today.restaurants.webview.DpsAbstractWebView;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
		implements MembersInjector<WebOverlayView> {
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<DpsAbstractWebView> supertype;

	public WebOverlayView$$InjectAdapter() {
		// The null provide key means this binding can only inject an existing instance and never
		// construct one; false marks it as not a singleton.
		super(null, "members/is.today.restaurants.content.overlays.web.WebOverlayView", false,
				WebOverlayView.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)
				linker.requestBinding("is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory",
						WebOverlayView.class);
		supertype = (Binding<DpsAbstractWebView>)
				linker.requestBinding("members/is.today.restaurants.webview.DpsAbstractWebView",
						WebOverlayView.class, false, true);
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(supertype);
	}

	@Override public void injectMembers(WebOverlayView object) {
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		// Runs after this class's own field is set, so the injected fields declared by
		// DpsAbstractWebView are filled as well.
		supertype.injectMembers(object);
	}
}
