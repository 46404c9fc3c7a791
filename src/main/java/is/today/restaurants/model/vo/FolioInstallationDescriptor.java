package is.today.restaurants.model.vo;

import java.util.ArrayList;
import java.util.List;

/*
 * Extension of FolioDescriptor for installed folios.
 * Provides information about the local installation of a folio.
 */
public class FolioInstallationDescriptor extends FolioDescriptor {

    public Boolean                               isInstalled                     = null;

    public Integer                               installedVersion                = null;

    public String                                localStorageId                  = null;

    /**
     * These lists sit beside the inherited articleDescriptors and sectionDescriptors. Nothing here
     * links the two, so whoever fills them must keep them in step.
     */
    public List<ArticleInstallationDescriptor>   articleInstallationDescriptors  = new ArrayList<ArticleInstallationDescriptor>();

    public List<SectionInstallationDescriptor>   sectionInstallationDescriptors  = new ArrayList<SectionInstallationDescriptor>();

}
