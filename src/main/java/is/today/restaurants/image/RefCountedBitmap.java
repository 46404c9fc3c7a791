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
public class RefCountedBitmap
{
	/**
	 * Starts at 1 because the creator holds the first reference and must release it. Each retain
	 * needs a matching release.
	 */
	private int _referenceCount=1;
	private Bitmap _bitmap;
	private final BitmapPool _pool;
    private Rect _viewport = null;
    private float _scalingFactor = 1;
    private BitmapFactory.Options _options;

	public RefCountedBitmap( final Bitmap bitmapIn, final BitmapFactory.Options optionsIn, final BitmapPool poolIn )
	{
        if (bitmapIn == null)
            throw new NullPointerException( "Must pass in a non-null bitmap!" );

		this._bitmap = bitmapIn;
        this._options = optionsIn;
		this._pool = poolIn;
	}

	public synchronized Bitmap getBitmap( )
	{
		return (this._bitmap);
	}

	public synchronized void retain( )
	{
		this._referenceCount++;
	}

	public synchronized void release( )
	{
        boolean recycle = true;

		// A release after the count has reached 0 throws rather than returning the bitmap twice.
		if (this._referenceCount == 0)
			throw new IllegalStateException( "Cannot release a bitmap that has already reached a reference count of 0!" );

        //Bitmaps that have sub-sampling cannot be re-used.  They have options and no way of changing options without a recycle first/here...//
        this._referenceCount--;
		if ( this._referenceCount == 0 )
		{
            // Takes the pool's lock while holding this object's lock. A false from the pool means
            // it was not retained, so it is recycled here; with no pool it is always recycled.
            // With a pool set, the bitmap must be mutable or returnBitmap throws.
            recycle = this._pool != null ? (this._pool.returnBitmap( this._bitmap, this._options ) == false) : true;

            if (recycle == true)
                this._bitmap.recycle( );

            // After the last release, getBitmap returns null.
            this._bitmap = null;
        } //if
	}

    /**
     * The options in place at the last release decide whether the pool keeps the bitmap; only
     * inSampleSize 1 is retained.
     */
    public void setOptions( final BitmapFactory.Options optionsIn )
    {
        this._options = optionsIn;
    } //setOptions

    public void setViewport( final Rect viewportIn )
    {
        this._viewport = viewportIn;
    } //setViewport

    public Rect getViewport( )
    {
        return (this._viewport);
    } //getViewport

    public void setScalingFactor( float scalingFactorIn )
    {
        this._scalingFactor = scalingFactorIn;
    } //setScalingFactor

    public float getScalingFactor( )
    {
        return (this._scalingFactor);
    } //getScalingFactor
}
