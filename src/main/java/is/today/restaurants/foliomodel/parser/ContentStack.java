package is.today.restaurants.foliomodel.parser;

import android.net.Uri;

import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A class that represents an article xml file.
 */
class ContentStack extends FolioDescriptor {
    /**
     * Java serialization rejects data written with a different value, so changing this breaks
     * reading previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * If not empty, the article should be opened with smoothScrolling.
     */
    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

    /**
     * Defines the type of layout used in displaying the container.
     */
    public LayoutType layout = LayoutType.VERTICAL;

    /**
     * Unlike tags and intents, the overlay and asset lists start null, so readers must check for
     * null before iterating them.
     */
    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;

    /**
     * The list of assets associated with the portrait view.
     */
    public List<ContentStackAsset> portraitAssets;

    /**
     * The list of assets associated with the landscape view.
     */
    public List<ContentStackAsset> landscapeAssets;

    /**
     * Determines whether overlays should always be displayed.
     */
    public boolean alwaysDisplayOverlays = true;

    /**
     * Indicates whether pages in this article can be zoomed using the pinch gesture.
     */
    public boolean enableZooming = false;

    /**
     * contentId, lastUpdated, toc and subFolio have no default and stay null until assigned.
     */
    public String contentId;
    public Date lastUpdated;

    public Uri toc;

    /**
     * A unique identifier for sub-folios.
     */
    public String subFolio;

    /**
     * The title of the article contained in this folio.
     */
    public String title = "";

    /**
     * The description of the article contained in this folio.
     */
    public String description = "";

    /**
     * The author of article contained in folio.
     */
    public String author = "";

    /**
     * A string representing the category associated with the article.
     */
    public String kicker = "";

    /**
     * An array of tags associated with article. (e.g. wedding, ios, ipad, football, etc...)
     */
    public ArrayList<String> tags = new ArrayList<String>();

    /**
     * An array that categorizes the article based on intent. (e.g. news, features, lifestyle, learn, etc...)
     */
    public ArrayList<String> intents = new ArrayList<String>();

    /**
     * Determines whether the article contents contains a photograph.
     */
    public boolean hasPhoto = false;

    /**
     * Determines whether the article contents contains a video.
     */
    public boolean hasVideo = false;

    /**
     * Determines whether the article contents contains a audio.
     */
    public boolean hasAudio = false;

    /**
     * Determines whether the article contents contains a slideshow.
     */
    public boolean hasSlideshow = false;

    /**
     * Determines whether the article is an advertisement.
     */
    public boolean isAdvertisement = false;

    /**
     * Determines whether the article contains content that should be hidden in the TOC
     */
    public boolean hideFromToc = false;

    /**
     * Created empty, like tags and intents. The section and the text fields above default to empty
     * strings rather than null.
     */
    public HashMap<String, String> otherMetadata = new HashMap<String, String>();
    public String section = "";

    /**
     * Indicates if the content is trusted for the purposes of HTML module rendering.
     */
    public boolean isTrustedContent = false;
}
