package is.today.restaurants.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding|Binding for {@code is.today.restaurants.utils.FileUtils}.
 * This class was created by Dagger. Do not edit except to debug generated code.
 * <p>
 * See the Dagger documentation to learn more about holding references to bindings.
 *
 * @see dagger.internal.Binding
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
    implements Provider<FileUtils> {
  private Binding<is.today.restaurants.utils.ExternalIntentHandler> externalIntentHandler;

  public FileUtils$$InjectAdapter() {
    super("is.today.restaurants.utils.FileUtils", "members/is.today.restaurants.utils.FileUtils", true, is.today.restaurants.utils.FileUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<is.today.restaurants.utils.ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", is.today.restaurants.utils.FileUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils(externalIntentHandler.get());
    return result;
  }

}
