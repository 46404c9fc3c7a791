/*
 * Immutable, serializable pair of dimensions whose wide side is never smaller than its narrow
 * side. Values compare and hash by both sides and print as "WxN". fromString parses the same form,
 * swapping the numbers when needed, so "768x1024" and "1024x768" give equal values.
 */
package is.today.restaurants.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
	/**
	 * Required Serializable.
	 */
	private static final long serialVersionUID = 1L;

    public final int wideDimension;
    public final int narrowDimension;

    // Lazy instantiated.
    private static Pattern _dimensionParsePattern = null;

    /**
     * Rejects negatives and a width below its height, so callers must pass the larger side first.
     * For example, (768, 1024) throws, while (0, 0) is accepted.
     */
    public TargetDimension(int width, int height) {
        if (width < 0 || height < 0 || width < height)
            throw new IllegalArgumentException("Invalid target dimensions");

        this.wideDimension = width;
        this.narrowDimension = height;
    }

    /**
     * An object compares equal to itself at once; otherwise both sides must match. Null and
     * objects of other types fail the instanceof test and give false.
     */
    @Override
    public boolean equals(final Object o) {
    	boolean rc = true;

        if (o instanceof TargetDimension) {
        	final TargetDimension other = (TargetDimension) o;

        	if (other != this && (this.wideDimension != other.wideDimension
                || this.narrowDimension != other.narrowDimension)) {
        		rc = false;
            }
        } else {
        	rc = false;
        }

        return rc;
    }

    @Override
    public int hashCode() {
        // Equal values get equal hashes; for example, 1024x768 hashes to 1024*37+768 = 38656.
        return this.wideDimension * 37 + this.narrowDimension;
    }

    @SuppressLint("DefaultLocale") @Override
    public String toString() {
        // Uses the same "x" separator that fromString splits on, so printed values parse back to
        // equal objects.
        return String.format("%dx%d", this.wideDimension, this.narrowDimension);
    }

    public static TargetDimension fromString(final String value) {
        // The pattern is compiled on the first call and then reused from the static field.
        if (_dimensionParsePattern == null) {
            _dimensionParsePattern = Pattern.compile("x");
        }

        final TargetDimension dim;
        // Null or empty input yields 0x0 instead of an error.
        if (value == null || value.isEmpty()) {
            dim = new TargetDimension(0, 0);
        } else {
        	final String[] lengths = _dimensionParsePattern.split(value);
            // Splitting on "x" must give exactly two parts, so "1024" or "1x2x3" throws. split
            // drops trailing empty strings, so "1024x" yields one part and throws too.
            if (lengths.length != 2)
                throw new IllegalArgumentException(
                        "Parameter needs to include exactly two numbers separated by an 'x'");

            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, on
            // parts that are not plain integers, such as " 768".
            int width = Integer.parseInt(lengths[0]);
            int height = Integer.parseInt(lengths[1]);

            // Swapping puts the larger number first, so "768x1024" becomes 1024x768 and passes the
            // constructor check; negative numbers still throw there.
            if (width < height) {
            	final int tmp = width;
                width = height;
                height = tmp;
            }

            dim = new TargetDimension(width, height);
        }

        return dim;
    }
}
