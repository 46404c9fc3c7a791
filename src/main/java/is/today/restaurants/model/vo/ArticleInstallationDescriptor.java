package is.today.restaurants.model.vo;

/*
 * Extension of ArticleDescriptor for installed articles.
 * Provides information about the local installation of an article.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {

    /**
     * These fields stay null until the installation is known. A null isInstalled is not the same
     * as false.
     */
    public Boolean isInstalled      = null;

    public Integer installedVersion = null;

    public String localStorageId    = null;

}
