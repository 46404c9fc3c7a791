package is.today.restaurants.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a service which reads "Settings/Android" entries from the application-settings.xml file.
 * 
 * Note: This is an implementation class, and should *NOT* ever get used directly in Code.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("is.today.restaurants.configuration.LocalSettingsReader", "members/is.today.restaurants.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Context cannot be built by injection, so linking fails unless some module provides a binding
    // under this key.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // Constructed directly, since LocalSettingsReader has no injected fields.
    return new LocalSettingsReader(context.get());
  }

}
