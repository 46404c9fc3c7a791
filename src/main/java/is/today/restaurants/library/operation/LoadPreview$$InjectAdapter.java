/*
 * A Dagger binding that fills the @Inject fields of an existing LoadPreview. It cannot build one,
 * because it has no provide key. The Linker calls attach to resolve a binding for each dependency
 * by its key, and getDependencies reports them. injectMembers copies an instance from each binding
 * into the target, then hands the object to Operation's members binding so the inherited fields
 * are filled too.
 */
package is.today.restaurants.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

/**
 * Dagger Injection configuration class for {@link LoadPreview}.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview>
{
	private Binding<ImageLoader>		_imageloader;
	private Binding<DistributionService>	_distributionService;
	private Binding<LibraryModel>			_libraryModel;
	private Binding<FolioViewUtils>			_folioViewUtils;
	private Binding<Operation>				supertype;

	public LoadPreview$$InjectAdapter()
	{
		// The null provide key makes this a members-only binding, and false marks it as not a
		// singleton.
		super(null, "members/is.today.restaurants.library.operation.LoadPreview", false, LoadPreview.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_imageloader = (Binding<ImageLoader>)linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
		_distributionService = (Binding<DistributionService>)linker.requestBinding(
		        "is.today.restaurants.distribution.DistributionService", LoadPreview.class);
		_libraryModel = (Binding<LibraryModel>)linker.requestBinding("is.today.restaurants.library.model.LibraryModel",
		        LoadPreview.class);
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
		        "is.today.restaurants.folioview.controller.FolioViewUtils", LoadPreview.class);
		// Requesting Operation's members key lets this adapter hand off base-class injection
		// instead of repeating those fields.
		supertype = (Binding<Operation>)linker.requestBinding("members/is.today.restaurants.library.operation.Operation",
		        LoadPreview.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		// All five bindings go into injectBindings and none into getBindings, because no
		// constructor is injected.
		injectBindings.add(_imageloader);
		injectBindings.add(_distributionService);
		injectBindings.add(_libraryModel);
		injectBindings.add(_folioViewUtils);
		injectBindings.add(supertype);
	}

	@Override
	public void injectMembers(LoadPreview object)
	{
		// The binding fields stay null until attach has run, so this works only after linking.
		object._imageloader = _imageloader.get();
		object._distributionService = _distributionService.get();
		object._libraryModel = _libraryModel.get();
		object._folioViewUtils = _folioViewUtils.get();
		supertype.injectMembers(object);
	}

}
