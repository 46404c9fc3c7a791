package is.today.restaurants.foliomodel;

import android.net.Uri;

/**
 * Data model for WebviewOverlay
 * @exclude
 */
public class WebviewOverlay extends Overlay
{

    /** Location of the choosen asset in the article.xml file. */
    public Uri uri;

    /** Indicates whether the webpage has a soft bottom. */
    public boolean hasSoftBottom = false;

    /** Determines if webview should start automatically. */
    public boolean autoStart = false;

    /** Delay before webview starts playing if {@link #autoStart} is true. */
    public int autoStartDelay = 0;

    /** If true the webview's background will be transparent to render all content behind the page. */
    public boolean useTransparentBackground = false;

    /** If true then the user can intereact with webview (click links and what not). */
    public boolean userInteractionEnabled = true;

    /** Scale content according to viewport size. */
    public boolean scaleContentToFit = false;

    /** Indicates if the content is trusted for the purposes of HTML rendering. */
    public boolean isTrustedContent = false;
    
    /**
     * @exclude
     */
    public WebviewOverlay(String id)
    {
        // The id is passed unchanged to Overlay. By default the page is opaque, interactive,
        // unscaled, not auto-started and not trusted, so each of these must be set explicitly.
        super(id);
    }
}
