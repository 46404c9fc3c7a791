/*
 * Log categories, each holding the tag passed to android.util.Log and an on/off flag that DpsLog
 * checks before every write. Four categories start disabled and the rest default to enabled.
 */
package is.today.restaurants.debug.log;

public enum DpsLogCategory {
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	BITMAP_POOLING("BITMAP POOLING", false),
    CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	INSTANTVIEWING("INSTANT VIEWING"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	PREVIEW_IMAGES("PREVIEW IMAGES", false),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
    TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE", false),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
	LOGGING ("LOGGING"),
	HTML("HTML");
	
	private final String _tag;
	
	private boolean _isEnabled = true;
	
	DpsLogCategory(String tag){
		// A null tag falls back to a fixed placeholder so getTag never returns null.
		if(tag == null) {
			tag = "INVALIDTAG";
		}
		
		// Older Android releases reject log tags longer than 23 characters, so longer tags are
		// cut; "EXTERNAL INTENT HANDLER" is exactly 23 and stays whole.
		if(tag.length() > 23){
			tag = tag.substring(0, 23);
		}
		
		this._tag = tag;
	}
	
	DpsLogCategory(String tag, boolean initialEnabledValue){
		this(tag);
		// Runs after the one-argument constructor, so the explicit value overrides the default of
		// true.
		_isEnabled = initialEnabledValue;
	}
	
	public boolean isEnabled(){
		return _isEnabled;
	}
	
	public String getTag(){
		return _tag;
	}
	
}
