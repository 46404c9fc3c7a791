package is.today.restaurants.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Works with a BitmapPool.  Must call release in order for the bitmap to be returned to the pool.
 * Application should not deallocate bitmaps created by a BitmapPool.  Instead, call release
 * to dispose of these bitmaps.
 *
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
	/**
	 * The crop box is only stored for callers. The pool creates this type only through
	 * refCountPdfBitmap, for bitmaps with inSampleSize 1.
	 */
	private Rect _cropBox = null;
    private long _renderedDur = 0;

	/**
	 * Follows the same reference rules as the base class: the count starts at 1, and the last
	 * release hands the bitmap to poolIn.
	 */
	public RefCountedPdfBitmap( final Bitmap bitmapIn, final BitmapFactory.Options optionsIn, final BitmapPool poolIn )
	{
        super( bitmapIn, optionsIn, poolIn );
    } //RefCountedPdfBitmap

    public synchronized void setCropBox( Rect cropBoxIn )
    {
        this._cropBox = cropBoxIn;
    } //setCropBox

    public synchronized Rect getCropBox( )
    {
        return (this._cropBox);
    } //getCropBox
}
