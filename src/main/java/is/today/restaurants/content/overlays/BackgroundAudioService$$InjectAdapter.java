/*
 * Dagger binding that creates BackgroundAudioService instances and fills its two injected fields.
 * attach must run first to resolve the MediaPlaybackManager and OverlayFactory bindings by key;
 * get then constructs the service and calls injectMembers, which copies each binding's current
 * instance into the service's package-private fields.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.MediaPlaybackManager;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The false argument marks the binding as not singleton, so each get() builds a new service.
    super("is.today.restaurants.content.overlays.BackgroundAudioService", "members/is.today.restaurants.content.overlays.BackgroundAudioService", false, is.today.restaurants.content.overlays.BackgroundAudioService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("is.today.restaurants.content.MediaPlaybackManager", is.today.restaurants.content.overlays.BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("is.today.restaurants.content.overlays.OverlayFactory", is.today.restaurants.content.overlays.BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are registered only as members-injection dependencies, since the service is built with
    // its no-argument constructor.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public is.today.restaurants.content.overlays.BackgroundAudioService get() {
    is.today.restaurants.content.overlays.BackgroundAudioService result = new is.today.restaurants.content.overlays.BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(is.today.restaurants.content.overlays.BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
