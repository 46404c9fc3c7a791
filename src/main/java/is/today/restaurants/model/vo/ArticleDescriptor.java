/*
 * Holds one article's metadata as public, mutable fields and has no behaviour, so any code can
 * read or fill it directly. Nearly every field is a wrapper or reference type that starts as null,
 * so a value that was never set can be told apart from false or zero. Layout data comes in
 * parallel portrait and landscape pairs: page counts, tiles, layout policy, smooth scrolling and
 * thumbnails. The class implements Serializable, and none of its fields is transient, so all of
 * them take part in default serialization.
 */
package is.today.restaurants.model.vo;

import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.foliomodel.Tile;
import is.today.restaurants.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Description of an article. Implemented as POJO data holder class.
 */

public class ArticleDescriptor implements Serializable {

    /**
     * This field has no initializer, but as an Integer it still starts as null like the others.
     */
    public Integer index;

    public String                      id                           = null;

    public String                      serverId                     = null;

    public Integer                     serverVersion                = null;

    public Long                        downloadSize                 = null;

    public Long                        uncompressedSize             = null;

    public String                      md5                          = null;

    public String                      section                      = null;

    /**
     * Null means no priority is set. DownloadPriority.fromString also returns null for null or
     * unrecognised text, so such text leaves this field unset.
     */
    public DownloadPriority            downloadPriority             = null;

    public Integer                     portraitPages                = null;

    public Integer                     landscapePages               = null;

    /**
     * This list is null, not empty, until a caller assigns one, so readers must check for null
     * before iterating. The same holds for landscapeTiles, tags, intents and otherMetadata.
     */
    public List<Tile>                  portraitTiles                = null;

    public List<Tile>                  landscapeTiles               = null;

    public LayoutType                  portraitLayoutPolicy         = null;

    public SupportedOrientations       orientations                 = null;

    public Boolean                     isPortraitSmoothscrolling    = null;

    public LayoutType                  landscapeLayoutPolicy        = null;

    public Boolean                     isLandscapeSmoothscrolling   = null;

    public String                      title                        = null;

    public String                      description                  = null;

    public String                      author                       = null;

    public String                      kicker                       = null;

    public Boolean                     hasPhoto                     = null;

    public Boolean                     hasVideo                     = null;

    public Boolean                     hasAudio                     = null;

    public Boolean                     hasSlideshow                 = null;

    public Boolean                     isAdvertisement              = null;

    public Boolean                     hideFromToc                  = null;

    public TargetDimension             targetDimensions             = null;

    public Version                     formatVersion                = null;

    public Version                     targetViewerVersion          = null;

    public String                      portraitThumbnail            = null;

    public String                      landscapeThumbnail           = null;

    public String                      tocThumbnail                 = null;

    public Date                        lastUpdated                  = null;

    public Boolean                     alwaysDisplayOverlays        = null;

    public Boolean                     enableZooming                = null;

    /**
     * This field and the next two are declared as the concrete ArrayList and HashMap classes, not
     * as interfaces, so only those classes or their subclasses can be assigned.
     */
    public ArrayList<String>           tags                         = null;

    public ArrayList<String>           intents                      = null;

    public HashMap<String, String>     otherMetadata                = null;

    // ---------------------------------------------

    public File                        root                         = null;

    /**
     * Like the other Boolean flags, null here differs from false. A direct unboxing test such as
     * if (isTrustedContent) throws NullPointerException while the field is unset.
     */
    public Boolean                     isTrustedContent             = null;

}
