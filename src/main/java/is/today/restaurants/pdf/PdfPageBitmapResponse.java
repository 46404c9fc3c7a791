package is.today.restaurants.pdf;

import android.graphics.Rect;

import is.today.restaurants.image.RefCountedPdfBitmap;

/**
 * Container class for the response to a PDF page bitmap request.
 * @see PdfPageBitmapRequest
 */
public class PdfPageBitmapResponse {
    /**
     * status and pageNum stay at -1 until the response is filled in. refPdfBitmap and cropBox stay
     * null until then.
     */
    public int                    status                    = -1;
    public int                    pageNum                   = -1;
    public RefCountedPdfBitmap    refPdfBitmap              = null;
    public Rect                   cropBox                   = null;
}
