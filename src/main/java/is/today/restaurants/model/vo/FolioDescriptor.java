/*
 * Holds one folio's metadata as public, mutable fields with no methods, so nothing checks them for
 * consistency. They cover format and layout data, the download size, the local root directory,
 * lists of nested article and section descriptors, and store, pricing and subscriber details. Most
 * fields start as null to mean not set. The exceptions are updateOnly, a primitive that defaults
 * to false, and the two nested lists, which start as empty ArrayLists so callers can add to them
 * at once without a null check.
 */
package is.today.restaurants.model.vo;

import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.model.DistributionState;
import is.today.restaurants.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Description of a folio. Implemented as POJO data holder class.
 */
public class FolioDescriptor implements Serializable {

    /**
     * As a primitive this field can never be null, unlike the Boolean fields, and it reads false
     * until set.
     */
    public boolean updateOnly                   = false;

    public String                      id                           = null;

    public Version                     formatVersion                = null;

    public Version                     targetViewerVersion          = null;

    /**
     * This field is named orientation here but orientations in ArticleDescriptor, although both
     * hold a SupportedOrientations.
     */
    public SupportedOrientations       orientation                  = null;

    public Boolean                     isRightBinding               = null;

    public TargetDimension                  targetDimensions             = null;

    public Date                        date                         = null;

    public Date                        lastUpdated                  = null;

    // ------------------------------------------------

    public Long                        downloadSize;

    // ------------------------------------------------

    public File                        root                         = null;

    // ------------------------------------------------

    // nested descriptors

    public List<ArticleDescriptor>     articleDescriptors           = new ArrayList<ArticleDescriptor>();

    /**
     * Like articleDescriptors, this starts as an empty list rather than null. Reading the field
     * returns this same list object, so adding to it changes this descriptor.
     */
    public List<SectionDescriptor>     sectionDescriptors           = new ArrayList<SectionDescriptor>();

    // ------------------------------------------------

    public String                      magazineTitle                = null;

    public String                      folioNumber                  = null;

    public String                      description                  = null;

    public String                      storeDescription             = null;

    public String                      issueTitle                   = null;

    public String                      subpath                      = null;

    public String                      filter                       = null;

    public Date                        coverDate                    = null;

    public String                      productId                    = null;

    public Boolean                     isFree                       = null;

    public Integer                     serverVersion                = null;

    public Boolean                     hasSections                  = null;

    public DistributionState           distributionState            = null;

    public Integer                     landscapePreviewVersion      = null;

    public Integer                     portraitPreviewVersion       = null;

    public String                      issueId                      = null;

    public String                      price                        = null;

    /**
     * Held as a String like price and priceCurrencyCode, so any numeric use needs parsing first.
     */
    public String                      priceAmountMicros            = null;

    public String                      priceCurrencyCode            = null;

    public String                      entitlementType              = null;

    public String                      subscriberId                 = null;

    public String                      subscriberType               = null;

    // ------------------------------------------------

}
