/*
 * Injects the six dependencies of VideoOverlayView through Dagger 1 reflection-free member
 * injection. The linker calls attach to resolve one binding per dependency by its type key. It
 * then calls getDependencies to report them as member-injection dependencies. injectMembers then
 * copies each binding's current value into the matching package-private field. attach must run
 * before injectMembers, or the binding fields are still null.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * A {@code Binding<VideoOverlayView>}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  /**
   * One binding per injected field of VideoOverlayView, keyed by type name; these are null until
   * attach runs.
   */
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public VideoOverlayView$$InjectAdapter() {
    // A null provide key with a members key means this binding only fills fields of an instance
    // built elsewhere; the false marks it non-singleton.
    super(null, "members/is.today.restaurants.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each requestBinding passes VideoOverlayView.class as the requester, so an unresolved key is
    // reported against that class.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("is.today.restaurants.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("is.today.restaurants.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  /**
   * Used internally to get dependencies for a given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the member-injection set, not the getBindings set, because they are field
    // dependencies rather than constructor arguments.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // Each get() asks the binding for a value at injection time; the fields are package-private,
    // so this adapter in the same package can assign them directly.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
