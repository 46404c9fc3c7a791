/*
 * Dagger binding that provides ContentLifecycleDelegateFactory by calling its no-argument
 * constructor.
 */
package is.today.restaurants.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // Arguments are the provide key, the members key, a singleton flag set to true, and the class
    // that requires the binding.
    super("is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory", "members/is.today.restaurants.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    return new ContentLifecycleDelegateFactory();
  }
}
