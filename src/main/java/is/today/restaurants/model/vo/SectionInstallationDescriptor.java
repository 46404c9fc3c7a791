package is.today.restaurants.model.vo;

/*
 * Extension of SectionDescriptor for installed sections.
 * Provides information about the local installation of a section.
 */
public class SectionInstallationDescriptor extends SectionDescriptor {

    /**
     * A null isInstalled means unknown, which is not the same as false.
     */
    public Boolean isInstalled      = null;

    public Integer installedVersion = null;

    public String  localStorageId   = null;

}
