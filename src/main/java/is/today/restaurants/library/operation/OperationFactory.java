/*
 * Builds each kind of library operation in the same sequence: construct it with its arguments, set
 * the id if the method takes one, let the application ObjectGraph inject its fields, then call
 * postConstruct. Several types get their folio or section set after postConstruct rather than
 * through the constructor. Overloads without an id pass null, and
 * OperationManager.registerOperation gives an operation with a null id a generated one when it is
 * registered. Subscribe, RegisterReceipt, SectionDownload, SectionUpdate, PartDownload, FolioParse
 * and ArticleParse never receive an id from this factory.
 */
package is.today.restaurants.library.operation;

import dagger.ObjectGraph;

import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.Section;
import is.today.restaurants.purchasing.PurchasingActivity;
import is.today.restaurants.purchasing.PurchasingService;
import is.today.restaurants.purchasing.Receipt;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {

    /**
     * Set by OperationFactory$$InjectAdapter.injectMembers. An instance made with new outside the
     * graph keeps this null, and every create method would then throw NullPointerException at the
     * inject call.
     */
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() { }

    public LibraryUpdate createUpdate(String id, LibraryModel libraryModel) {
        LibraryUpdate update = new LibraryUpdate(libraryModel);
        update.setId(id);

        // Every method here injects before postConstruct. postConstruct therefore always runs with
        // the injected fields already set, including those declared on Operation itself (see
        // RegisterReceipt$$InjectAdapter).
        _applicationGraph.inject(update);
        update.postConstruct();

        return update;
    }

    public GetFolioInfo createGetFolioInfo(String id, String productId, LibraryModel libraryModel) {
        GetFolioInfo getFolioInfo = new GetFolioInfo(libraryModel, productId);
        getFolioInfo.setId(id);

        _applicationGraph.inject(getFolioInfo);
        getFolioInfo.postConstruct();

        return getFolioInfo;
    }

    public LibraryUpdate createUpdate(LibraryModel libraryModel) {
        // The null id goes straight to setId; OperationManager fills a null id when the operation
        // is registered.
        return createUpdate(null, libraryModel);
    }

    public SignIn createSignIn(String id, String username, String password, String token) {
        SignIn signIn = new SignIn(username, password, token);
        signIn.setId(id);

        _applicationGraph.inject(signIn);
        signIn.postConstruct();

        return signIn;
    }

    public SignIn createSignIn(String username, String password, String token) {
        return createSignIn(null, username, password, token);
    }

    public SignOut createSignOut(String id) {
        SignOut signOut = new SignOut();
        signOut.setId(id);

        _applicationGraph.inject(signOut);
        signOut.postConstruct();

        return signOut;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    public Subscribe createSubscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
        // Unlike most methods here, setId is not called, so no caller-chosen id can reach a
        // Subscribe.
        Subscribe subscribe = new Subscribe(libraryModel, productId, response);

        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();

        return subscribe;
    }

    public FolioDownload createFolioDownload(String id, Folio folio) {
        FolioDownload folioDownload = new FolioDownload();
        folioDownload.setId(id);

        _applicationGraph.inject(folioDownload);
        folioDownload.postConstruct();

        // The folio is assigned only after injection and postConstruct, so postConstruct runs
        // without a folio from this factory. The same order holds for FolioUpdate, FolioArchive
        // and the section operations.
        folioDownload.setFolio(folio);

        return folioDownload;
    }

    public FolioDownload createFolioDownload(Folio folio) {
        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String id, Folio folio) {
        FolioUpdate folioUpdate = new FolioUpdate();
        folioUpdate.setId(id);

        _applicationGraph.inject(folioUpdate);
        folioUpdate.postConstruct();

        folioUpdate.setFolio(folio);

        return folioUpdate;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
        return createFolioPurchase(null, folio, activity);
    }

    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity) {
        FolioPurchase purchase = new FolioPurchase(folio, activity);
        purchase.setId(id);

        _applicationGraph.inject(purchase);
        purchase.postConstruct();

        return purchase;
    }

    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
        // RegisterReceipt.postConstruct makes the folio passed here the operation's owner.
        RegisterReceipt registerReceipt = new RegisterReceipt(folio, receipt);

        _applicationGraph.inject(registerReceipt);
        registerReceipt.postConstruct();

        return registerReceipt;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio) {
        FolioArchive folioArchive = new FolioArchive();
        folioArchive.setId(id);

        _applicationGraph.inject(folioArchive);
        folioArchive.postConstruct();

        folioArchive.setFolio(folio);

        return folioArchive;
    }

    /**
     * The id becomes the operation id.
     */
    public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height) {
        // Width and height go to the constructor unchecked; no range is enforced here.
        LoadPreview preview = new LoadPreview(folio, orientation, width, height);
        preview.setId(id);

        _applicationGraph.inject(preview);
        preview.postConstruct();

        return preview;
    }

    public ViewFolio createViewFolio(String id, Folio folio) {
        ViewFolio viewFolio = new ViewFolio(folio);
        viewFolio.setId(id);

        _applicationGraph.inject(viewFolio);
        viewFolio.postConstruct();

        return viewFolio;
    }

    public SectionDownload createSectionDownload(Section section) {
        SectionDownload sectionDownload = new SectionDownload();

        _applicationGraph.inject(sectionDownload);
        sectionDownload.postConstruct();

        sectionDownload.setSection(section);

        return sectionDownload;
    }

    public SectionUpdate createSectionUpdate(Section section) {
        SectionUpdate sectionUpdate = new SectionUpdate();

        _applicationGraph.inject(sectionUpdate);
        sectionUpdate.postConstruct();

        sectionUpdate.setSection(section);

        return sectionUpdate;
    }

    public PartDownload createPartDownload(FolioPart<?> folioPart) {
        // The part goes in through the constructor, unlike the section operations above, so it is
        // already set during postConstruct.
        PartDownload partDownload = new PartDownload(folioPart);

        _applicationGraph.inject(partDownload);
        partDownload.postConstruct();

        return partDownload;
    }

    public FolioParse createFolioParse(Folio folio, int initialArticleIndex) {
        // initialArticleIndex is passed through unchecked; nothing here compares it with the
        // folio's article count.
        FolioParse folioParse = new FolioParse(folio, initialArticleIndex);

        _applicationGraph.inject(folioParse);
        folioParse.postConstruct();

        return folioParse;

    }

    public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
        // isRightBinding is handed to the constructor as is.
        ArticleParse articleParse = new ArticleParse(article, isRightBinding);

        _applicationGraph.inject(articleParse);
        articleParse.postConstruct();

        return articleParse;
    }
}
