/*
 * Narrower MetadataRetrievalFailedException for manifest retrieval; it inherits the fixed
 * user-facing message, and its no-argument form uses UNKNOWN_ERROR.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
   private static final long serialVersionUID = 1L;
   
   public ManifestRetrievalFailedException (ViewerExceptionCode errorCode)
   {
      super(errorCode);
   }
   
   public ManifestRetrievalFailedException ()
   {
      this(ViewerExceptionCode.UNKNOWN_ERROR);
   }
}
