package is.today.restaurants.analytics;

import is.today.restaurants.model.Folio;

/**
 * The Enum PurchaseType.
 * 
 * Defines the type of the purchase that the user has made.
 * 
 */
public enum PurchaseType
{
    /** a single issue purchase. [receipt] */
    SINGLE("single", "receipt"),
    /** a subscription purchase. [subscription] */
    SUBSCRIPTION("subscription","subscription"),
    /** a free issue 'purchase'. [free] */
    FREE("free","free"),
    /** an external purchase [integrator] */
    EXTERNAL("external","integrator"),
    /** a promotion. [promotion] */
    PROMOTION("promotion","promotion"),
    /** user got access to Folio from another source. [other] */
    OTHER("other","other"),
    /** There is no notion yet. [null] */
    UNKNOWN(null,null);
    
    /** The _purchaseType definition */
    String _purchaseType;
    /** The _viewerPurchaseTypeNotation, via which the purchase type is notated in the Viewer. May differ for some types from the system purchase type */
    String _viewerPurchaseTypeNotation;
    
    /**
     * Instantiates a new purchase type.
     *
     * @param aPurchaseType the a purchase type
     * @param aViewerPurchaseTypeNotation the a viewer purchase type notation, via which notiation the publication entitlement type is streamed to the viewer
     */
    PurchaseType(String aPurchaseType, String aViewerPurchaseTypeNotation)
    {
        _purchaseType = aPurchaseType;
        _viewerPurchaseTypeNotation = aViewerPurchaseTypeNotation;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // This returns the system name, not the viewer notation, and is null for UNKNOWN.
        // fromString depends on this value.
        return _purchaseType;
    }
    
    /**
     * Gets the getViewerPurchaseTypeNotation.
     *
     * @return the viewer purchase type notation
     */
    public String getViewerPurchaseTypeNotation()
    {
        return _viewerPurchaseTypeNotation;
    }
    
    /**
     * Gets the type of the download entitlement.
     * 
     * Free issues are always of type FREE.
     *
     * @param aFolio the a folio
     * @return the entitlement type
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio aFolio)
    {
        PurchaseType lPurchaseType = null;
        
        // A free folio is FREE whatever entitlement type it carries, so this check must come
        // before the lookup. aFolio must not be null.
        if (aFolio.isFree())
        {
            lPurchaseType = PurchaseType.FREE;
        }
        else
        {
            // The folio's entitlement type is read as a viewer notation, so "receipt" gives SINGLE
            // and "integrator" gives EXTERNAL.
            lPurchaseType = PurchaseType.getPurchaseType(aFolio.getEntitlementType());
        }
        
        return lPurchaseType;
    }
    
    /**
     * Gets the purchase type.
     * 
     * Gets the purchase type from its notation in the Viewer.
     *
     * @param aPurchaseType the viewer purchase type notation
     * @return the publication purchase type
     */
    public static PurchaseType getPurchaseType(String aPurchaseType)
    {
        // Matches on the viewer notation, not on toString(). UNKNOWN is skipped first because its
        // notation is null and calling equals on it would throw. A null or unrecognised argument
        // never matches and falls through to UNKNOWN.
        for (PurchaseType lPType : PurchaseType.values())
        {
            if ((lPType != UNKNOWN) && (lPType._viewerPurchaseTypeNotation.equals(aPurchaseType)))
            {
                return lPType;
            }
        }
        return UNKNOWN;
    }
    
    /**
     * Gets the purchase type from string.
     *
     * @param aPurchaseType the a purchase type
     * @return the entitlement type from string
     */
    public static PurchaseType fromString(String aPurchaseType)
    {
        if (aPurchaseType != null)
        {
            // Input is trimmed and compared ignoring case, so " Single " gives SINGLE. Unlike
            // getPurchaseType, a null or unmatched input returns null rather than UNKNOWN. UNKNOWN
            // can never be returned, because its toString() is null.
            aPurchaseType = aPurchaseType.trim();
            for (PurchaseType lET : PurchaseType.values())
            {
                if (aPurchaseType.equalsIgnoreCase(lET.toString()))
                {
                    return lET;
                }
            }
        }
        return null;
    }
}
