/*
 * Map key for retained bitmaps that pairs a dimension with a Bitmap.Config, so a pooled bitmap is
 * reused only for an exact match of size and config.
 */
package is.today.restaurants.image;

import android.graphics.Bitmap;

import is.today.restaurants.foliomodel.Dimension;

public class BitmapPoolKey
{
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    public BitmapPoolKey( final Dimension dimension, final Bitmap.Config config )
    {
        this._dimension = dimension;
        this._config = config;
    } //BitmapPoolKey

    public Dimension getDimension( )
    {
        return (this._dimension);
    } //getDimension

    public Bitmap.Config getConfig( )
    {
        return (this._config);
    } //getConfig

    @Override
    public boolean equals(Object objIn)
    {
        // Stays true for the same instance or for a key whose config and dimension both match.
        boolean result = true;

        if (objIn instanceof BitmapPoolKey)
        {
            final BitmapPoolKey otherKey = (BitmapPoolKey) objIn;
            if ( otherKey == this )
                result = true;
            else if (this._config != otherKey._config || this._dimension.equals(otherKey._dimension) == false )
                result = false;
        }
        else
        {
            // A null or a non-key argument is never equal.
            result = false;
        } //if

        return (result);
    } //equals

    @Override
    public int hashCode()
    {
        int result;

        // Every ARGB_8888 key hashes to 1369*4 = 5476 whatever its size, so the map falls back on
        // equals to tell these keys apart. This stays consistent with equals, because equal keys
        // share a config.
        if (this._config == Bitmap.Config.ARGB_8888)
        {
            result = 1369 * (4);
        }
        else
        {
            // Other configs hash to 1369*2 = 2738 plus the dimension's hash.
            result = 1369 * (2) + this._dimension.hashCode();
        } //if..else

        return (result);
    } //hashCode
}
