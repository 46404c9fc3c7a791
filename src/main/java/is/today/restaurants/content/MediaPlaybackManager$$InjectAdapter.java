/*
 * Supplies MediaPlaybackManager instances to Dagger and fills their injected fields. attach must
 * run first, because it looks up the ActivityLifecycleService and MediaUtils bindings that get and
 * injectMembers later read. get constructs the object with its no-argument constructor and then
 * assigns both fields through injectMembers.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.MediaUtils;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter
	extends Binding<MediaPlaybackManager>
	implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleServiceBinding;
  private Binding<MediaUtils> _mediaUtilsBinding;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag registers this binding as a singleton, matching the @Singleton annotation on
    // MediaPlaybackManager.
    super("is.today.restaurants.content.MediaPlaybackManager", "members/is.today.restaurants.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
	  _activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("is.today.restaurants.utils.ActivityLifecycleService", MediaPlaybackManager.class);
	  _mediaUtilsBinding = (Binding<MediaUtils>) linker.requestBinding("is.today.restaurants.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> classBindings) {
	  // Both dependencies go into the second set because they are field injections; the
	  // constructor takes no injected arguments.
	  classBindings.add(_activityLifecycleServiceBinding);
	  classBindings.add(_mediaUtilsBinding);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // The constructor may already have injected itself through the application graph, and these
    // assignments then overwrite those fields with the linked bindings' values.
    injectMembers(result);
	  return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
	  object._activityLifecycleService = _activityLifecycleServiceBinding.get();
    object._mediaUtils = _mediaUtilsBinding.get();
  }

}
