/*
 * Holds the retained bitmaps for one size and config as a stack. returnBitmap clears each bitmap
 * and pushes it on the front, and getBitmap takes from the front, so the most recently returned
 * bitmap is reused first. Each get or return also stamps the access time, which BitmapPool's trim
 * reads to pick the least recently used list.
 */
package is.today.restaurants.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList
{
    private Time _lastAccessTime = new Time();
    private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();

    public BitmapPoolList(  )
    {
        this._lastAccessTime.setToNow();
    } //BitmapPoolList

    public synchronized Bitmap getBitmap( )
    {
        Bitmap result = null;

        if (this._bitmaps.size() > 0)
            result = this._bitmaps.remove(0);

        if (result != null)
          this._lastAccessTime.setToNow();

        return (result);
    } //getBitmap

    public synchronized boolean returnBitmap( final Bitmap bitmapIn )
    {
        boolean result = false;

        if (bitmapIn != null)
        {
            if (bitmapIn.isMutable() == false)
                throw new IllegalArgumentException( "Bitmap must be mutable!" );

            // Pixels are cleared to 0 so the next user starts from a blank bitmap.
            bitmapIn.eraseColor(0);
            this._bitmaps.add(0, bitmapIn);
            this._lastAccessTime.setToNow();
            result = true;
        } //if
        
        return (result);
    } //returnBitmap

    public Time getLastAccessTime( )
    {
        // Returns the same Time object that setToNow later updates.
        return (this._lastAccessTime);
    }

    /**
     * Recycles and removes every bitmap, returning the total bytes freed.
     */
    public synchronized int drain( )
    {
        int result=0;

        Iterator<Bitmap> bitmapIterator = this._bitmaps.iterator();
        while ( bitmapIterator.hasNext() )
        {
            final Bitmap bitmap = bitmapIterator.next();
            result += bitmap.getByteCount();
            bitmap.recycle();
            bitmapIterator.remove();
        } //while

        this._bitmaps.clear();

        return (result);
    } //drain

    public synchronized int trim( final int excessBytesIn )
    {
        int byteCount=0;

        final Iterator<Bitmap> bitmapIterator = this._bitmaps.iterator();
        while ( bitmapIterator.hasNext() )
        {
            final Bitmap bitmap = bitmapIterator.next();

            byteCount += bitmap.getByteCount();
            bitmap.recycle();
            bitmapIterator.remove();

            // The check comes after a removal, so at least one bitmap is freed when the list is
            // not empty, even if excessBytesIn is zero or negative. It can also overshoot: with an
            // excess of 3 MB and 4 MB bitmaps, one 4 MB bitmap is freed.
            if (byteCount >= excessBytesIn )
                break;
        } //while

        return (byteCount);
    }

    public synchronized int getByteCount( )
    {
        int byteCount=0;

        for (Bitmap curBitmap : this._bitmaps)
            byteCount += curBitmap.getByteCount();

        return (byteCount);
    } //getByteCount

    public synchronized boolean isEmpty( )
    {
        return ( this._bitmaps.isEmpty() );
    } //isEmpty
}
