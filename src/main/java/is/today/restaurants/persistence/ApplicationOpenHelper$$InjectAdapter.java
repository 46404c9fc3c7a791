/*
 * Dagger binding that builds ApplicationOpenHelper in two steps. attach looks up bindings for the
 * constructor's Context, the _upgradeHelper field and the members of the OrmLiteSqliteOpenHelper
 * supertype. get then constructs the helper with the Context and injects the rest. getDependencies
 * reports the Context as needed for construction and the other two as needed for member injection,
 * so the graph can check and order them.
 */
package is.today.restaurants.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
    implements
        MembersInjector<ApplicationOpenHelper>,
        Provider<ApplicationOpenHelper> {

    private Binding<Context>   parameter_context;
    private Binding<UpgradeHelper>      field__upgradeHelper;

    private Binding<OrmLiteSqliteOpenHelper> supertype;

    public ApplicationOpenHelper$$InjectAdapter() {

        super("is.today.restaurants.persistence.ApplicationOpenHelper",
                "members/is.today.restaurants.persistence.ApplicationOpenHelper", true,
                ApplicationOpenHelper.class);
    }

    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        String target = "android.content.Context";
        parameter_context = (Binding<Context>)linker.requestBinding(
                target, ApplicationOpenHelper.class);

        field__upgradeHelper = (Binding<UpgradeHelper>)linker.requestBinding(
                "is.today.restaurants.persistence.UpgradeHelper", ApplicationOpenHelper.class);

        // The members/ key asks only for the supertype's member injector. In Dagger 1 the trailing
        // flags are mustHaveInjections false and library true, so the lookup does not fail if the
        // ORMLite superclass has nothing to inject.
        supertype = (Binding<OrmLiteSqliteOpenHelper>)linker.requestBinding(
                "members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper",
                ApplicationOpenHelper.class, false, true);
    }

    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {

        getBindings.add(parameter_context);
        injectMembersBindings.add(field__upgradeHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ApplicationOpenHelper get() {

        ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ApplicationOpenHelper object) {

        // This field is set only after the constructor returns, so _upgradeHelper is still null
        // inside the constructor and is usable only from later calls such as onUpgrade.
        object._upgradeHelper = field__upgradeHelper.get();
        // Then passes the object to the supertype binding, so any members the ORMLite superclass
        // declares are injected as well.
        supertype.injectMembers(object);
    }

}
