package is.today.restaurants.distribution;

import is.today.restaurants.model.vo.FolioDescriptor;

/**
 * The content server's answer when it grants the download of a folio: the folio as the server describes it, and the
 * nonce that {@link DistributionService#sendDownloadComplete} sends back once the download is complete.
 */
public class EntitlementVerificationResponse {

    public FolioDescriptor folioDescriptor = null;

    public String downloadCompleteNonce = null;
}
