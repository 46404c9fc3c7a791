/*
 * Combines the failures of a section download into one ViewerException. The constructor derives
 * the error code from all causes through getDominantCauseError. That method maps each cause with
 * getErrorCodeFromThrowable, then picks one code by filesystem priority, majority or thirds. A
 * single cause becomes the standard Throwable cause; with several, the list is kept and each is
 * printed as suppressed after the stack trace. getUserFacingErrorMessage turns the chosen code
 * into a resource string.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
   private final static long serialVersionUID = 1L;
   
   private final List<Throwable> _throwables;
   
   public SectionDownloadException (final String message, final List<Throwable> causes)
   {
      // Only a list of exactly one cause is passed up as the cause; with several, none is, and the
      // printStackTrace overrides show them instead.
      super(getDominantCauseError(causes), message, causes.size() == 1 ? causes.iterator().next() : null);
      
      _throwables = causes;
   }

   @Override
   public void printStackTrace (final PrintStream out)
   {
      super.printStackTrace(out);
      
      // With one cause super has already printed it, so the list is printed only when it holds
      // more than one entry, each after a tab and "Suppressed:".
      if (_throwables.size() > 1)
      {
         for (final Throwable cause : _throwables)
         {
            out.append("\tSuppressed: ");
            cause.printStackTrace(out);
         }
      }
   }
   
   @Override
   public void printStackTrace (final PrintWriter out)
   {
      // Same rule as the PrintStream form, applied to writers.
      super.printStackTrace(out);
      
      if (_throwables.size() > 1)
      {
         for (final Throwable cause : _throwables)
         {
            out.append("\tSuppressed: ");
            cause.printStackTrace(out);
         }
      }
   }
   
   @Override
   public String getUserFacingErrorMessage()
   {
      String retVal = null;
      
      // FULFILLMENT_ERROR and any code not listed share the same string, so adding a case changes
      // only that code's text.
      switch(this.getErrorCode())
      {
      case NETWORK_UNAVAILABLE:
         retVal = MainApplication.getResourceString(2131296296);
         break;
         
      case INVALID_MD5:
         retVal = MainApplication.getResourceString(2131296297);
         break;
         
      case SD_FILESYSTEM_ERROR:
         retVal = MainApplication.getResourceString(2131296300);
         break;
         
      case NO_FREE_DISK_SPACE:
         retVal = MainApplication.getResourceString(2131296298);
         break;
         
      case FULFILLMENT_ERROR:
         retVal = MainApplication.getResourceString(2131296303);
         break;
         
      case ENTITLEMENT_ERROR:
         retVal = MainApplication.getResourceString(2131296301);
         break;
         
      default:
         retVal = MainApplication.getResourceString(2131296303);
         break;
      }
      
      return retVal;
   }
   
   /**
    * A DistributionException maps to FULFILLMENT_ERROR whatever its own code. A
    * PartDownloadException keeps network and MD5 codes, folds filesystem and extraction codes into
    * SD_FILESYSTEM_ERROR, and turns the rest into UNKNOWN_ERROR. Any other throwable, including
    * null, gives UNKNOWN_ERROR.
    */
   private static ViewerExceptionCode getErrorCodeFromThrowable(final Throwable cause)
   {
      ViewerExceptionCode errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
      
      if (cause instanceof DistributionException)
      {
         return ViewerExceptionCode.FULFILLMENT_ERROR;
      }
      else if (cause instanceof PartDownloadException)
      {
         final PartDownloadException downloadException = (PartDownloadException) cause;
         switch(downloadException.getErrorCode())
         {
         case NETWORK_UNAVAILABLE:
            errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            break;
         case INVALID_MD5:
            errorCode = ViewerExceptionCode.INVALID_MD5;
            break;
         case SD_FILESYSTEM_ERROR:
         case INTERNAL_FILESYSTEM_EXCEPTION:
         case EXTRACTION_EXCEPTION:
            errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
            break;
         default:
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
         }
      }
      
      return errorCode;
   }
   
   public static ViewerExceptionCode getDominantCauseError(final List<Throwable> causes)
   {
      ViewerExceptionCode errorCode;
      // A null or empty list gives UNKNOWN_ERROR; a single cause decides the code alone, with no
      // counting.
      if (causes == null || causes.size() == 0)
      {
         errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
      }
      else if (causes.size() == 1)
      {
         errorCode = getErrorCodeFromThrowable(causes.get(0));
      }
      else
      {
         final int size = causes.size();
         
         final Collection<ViewerExceptionCode> errorCodeList = new ArrayList<ViewerExceptionCode>();
         
         for (final Throwable throwable : causes)
         {
            // Checked before any counting, so one filesystem error among ten network errors still
            // gives SD_FILESYSTEM_ERROR.
            if (getErrorCodeFromThrowable(throwable) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
            {
               // Eagerly return the SD filesystem error.
               return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
            }
            errorCodeList.add(getErrorCodeFromThrowable(throwable));
         }
         
         int networkUnavailCount = 0;
         int otherErrorCount = 0;
         int fulfillmentErrorCount = 0;
         // INVALID_MD5 lands in the default case, so it counts as an other error together with
         // UNKNOWN_ERROR.
         for (final ViewerExceptionCode errorCodeFromList : errorCodeList)
         {
            switch (errorCodeFromList)
            {
            case NETWORK_UNAVAILABLE:
               ++networkUnavailCount;
               break;
            case FULFILLMENT_ERROR:
               ++fulfillmentErrorCount;
               break;
            case UNKNOWN_ERROR:
               ++otherErrorCount;
               break;
            default:
               ++otherErrorCount;
               break;
            }
         }
         
         // A majority decides the error; otherwise network unavailable wins when both it and
         // fulfillment errors reach a third of the causes.
         
         final int rightHalf = (int)Math.floor(((double)size / 2.0));
         // For 5 causes rightHalf is floor(2.5) = 2 and thirds is ceil(1.67) = 2; counts of 2
         // network, 2 fulfillment and 1 other pass no majority test but meet both thirds, giving
         // NETWORK_UNAVAILABLE.
         final int thirds = (int)Math.ceil(((double)size / 3.0));
         
         
         // Each majority test needs more than half of the causes, so at most one of the three can
         // pass and their order never changes the result.
         if (networkUnavailCount > rightHalf)
         {
            return ViewerExceptionCode.NETWORK_UNAVAILABLE;
         }
         else if (otherErrorCount > rightHalf)
         {
            return ViewerExceptionCode.UNKNOWN_ERROR;
         }
         else if (fulfillmentErrorCount > rightHalf)
         {
            return ViewerExceptionCode.FULFILLMENT_ERROR;
         }
         else if (networkUnavailCount >= thirds && fulfillmentErrorCount >= thirds)
         {
            return ViewerExceptionCode.NETWORK_UNAVAILABLE;
         }
         else 
         {
            // For example, 4 causes with 2 network and 2 other have no majority and fulfillment
            // below thirds (2), so the result is UNKNOWN_ERROR.
            return ViewerExceptionCode.UNKNOWN_ERROR;
         }
      }
      // Reached only for null, empty or single-cause lists; every path of the multi-cause branch
      // returns before this.
      return errorCode;
   }
}
