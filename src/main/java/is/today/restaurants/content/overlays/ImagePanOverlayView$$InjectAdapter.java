/*
 * Dagger members-injection binding that fills the three injected fields of ImagePanOverlayView.
 * attach looks up a binding for each dependency by its class-name key, getDependencies reports
 * those bindings to the graph, and injectMembers copies one instance from each binding into the
 * matching field. attach must run before injectMembers, because the binding fields stay null until
 * then.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.Set;

/**
 * A binding for members of ImagePanOverlayView
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {

  private Binding<is.today.restaurants.utils.factories.ViewFactory> _viewFactory;
  private Binding<is.today.restaurants.folioview.controller.FolioViewUtils> _folioViewUtils;
  private Binding<is.today.restaurants.content.RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key and the members key mean this binding only injects fields into an
    // existing object and never constructs one; the class argument names who needs it in error
    // reports.
    super(null, "members/is.today.restaurants.content.overlays.ImagePanOverlayView", false,
        ImagePanOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so they must match the keys the graph registers for
    // these types; the cast is unchecked.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("is.today.restaurants.utils.factories.ViewFactory",
        ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils",
        ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("is.today.restaurants.content.RendererFactory",
        ImagePanOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported as members-injection dependencies rather than constructor dependencies, since they
    // are only used for field assignment.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // Writes straight into package-private fields, so this adapter has to stay in the same package
    // as the view.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }

}
