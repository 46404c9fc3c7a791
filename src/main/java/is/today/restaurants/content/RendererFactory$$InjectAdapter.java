/*
 * Dagger binding that builds RendererFactory instances. attach() looks up one binding per
 * dependency from the linker. get() calls the constructor with the BackgroundExecutor, then fills
 * the five @Inject fields through injectMembers. attach() must run before get() or
 * injectMembers(), because both read the bindings it sets.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // Passes the provide key, the members key, a true singleton flag that matches @Singleton on
    // RendererFactory, and the class that requires the binding.
    super("is.today.restaurants.content.RendererFactory", "members/is.today.restaurants.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names its dependency by fully qualified class name and passes RendererFactory
    // as the requiring type.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("is.today.restaurants.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", RendererFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is needed to call the constructor; the other five are needed only for
    // field injection, so they go into the members set.
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  @Override
  public RendererFactory get() {
    // The constructor runs first, so the two schedulers already exist before the injected fields
    // are assigned.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // Assigns RendererFactory's package-private fields directly, which works because this adapter
    // sits in the same package.
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
