/*
 * Describes one preview request: a folio, an orientation and pixel dimensions whose height is
 * derived from the requested width. Two descriptors are equal when folio, orientation and width
 * match; the cache and prefetcher read its fields to match and load previews.
 */
package is.today.restaurants.library.preview;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;

public class PreviewDescriptor
{
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width)
    {
        this.folio = folio;
        this.orientation = orientation;

        // A zero or negative width is rejected before any height is computed.
        if(width <= 0)
        {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        TargetDimension targetDimension = folio.getTargetDimensions();
        if(targetDimension != null)
        {
            // Height keeps the folio's target proportions: with a narrow dimension of 768, a wide
            // dimension of 1024 and width 384, the scale factor is 2.0 and height is 512.
            double scaleFactor = (double)targetDimension.narrowDimension / width;
            int height = (int)(targetDimension.wideDimension / scaleFactor);

            dimensions = new Dimension(width, height);
        }
        else
        {
            // Without target dimensions the height is width times 1.777, truncated, so width 300
            // gives 533.
            dimensions = new Dimension(width, (int)(width * 1.777));
        }
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        if(object != null)
        {
            if(object == this)
            {
                result = true;
            }
            else if(object instanceof PreviewDescriptor)
            {
                PreviewDescriptor other = (PreviewDescriptor)object;
                result = other.folio.equals(folio) && other.orientation.equals(orientation) && other.dimensions.width == dimensions.width;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
    }

    @Override
    public String toString()
    {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
