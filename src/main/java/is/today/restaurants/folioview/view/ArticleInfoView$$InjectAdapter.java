/*
 * Dagger member injector that fills the two injected fields of ArticleInfoView. attach asks the
 * Linker for bindings keyed by the fully qualified type names of ScheduledExecutorService and
 * AlertUtils. getDependencies reports both as members-injection dependencies, and injectMembers
 * copies each binding's current value into the view's fields. attach must run before the other two
 * methods, because both bindings stay null until it does.
 */
package is.today.restaurants.folioview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.AlertUtils;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView>
implements MembersInjector<ArticleInfoView> {
private Binding<ScheduledExecutorService> _executor;
private Binding<AlertUtils> _alertUtils;

public ArticleInfoView$$InjectAdapter() {
// The null provide key and the "members/" key make this binding only inject fields into an
// existing ArticleInfoView; it never creates one. false marks it as not a singleton.
super(null, "members/is.today.restaurants.folioview.view.ArticleInfoView", false, is.today.restaurants.folioview.view.ArticleInfoView.class);
}

@Override public void attach(Linker linker) {
_executor = (Binding<ScheduledExecutorService>)linker.requestBinding("java.util.concurrent.ScheduledExecutorService", is.today.restaurants.folioview.view.ArticleInfoView.class);
_alertUtils = (Binding<AlertUtils>)linker.requestBinding("is.today.restaurants.utils.AlertUtils", is.today.restaurants.folioview.view.ArticleInfoView.class);
}

@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
injectMembersBindings.add(_executor);
injectMembersBindings.add(_alertUtils);
}

@Override public void injectMembers(ArticleInfoView object) {
// Both fields are package-private in ArticleInfoView, so this adapter can assign them directly.
object._executor = _executor.get();
object._alertUtils = _alertUtils.get();
}

}
