/*
 * A TextView that reads a font name and three color resources from its XML attributes, applies the
 * font, and lets callers switch the text among the three stored colors. Both constructors run
 * processAttributes once, which fills the color fields and starts the text in the default color.
 * setDefaultColor, setHighlightColor and setDarkColor then just pass a stored value to
 * setTextColor, so they rely on that setup having run.
 */
package is.today.restaurants.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import is.today.restaurants.R;

public class CoverTextView extends TextView {

    /**
     * Resolved color values, not resource ids; each is set once in processAttributes.
     */
    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attributeSet) {

        Resources resources = context.getResources();

        // The styled attributes must be recycled after use, which happens at the end of this
        // method once every value has been read.
        TypedArray coverTextViewAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CoverTextView);

        String fontName = coverTextViewAttributes.getString(R.styleable.CoverTextView_font);
        // With no font attribute, the asset fonts/Roboto-Regular.ttf is loaded.
        if (fontName == null) {
            fontName = "Roboto-Regular";
        }

        // Loads assets/fonts/<fontName>.ttf
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");

        if (tf != null) {
            setTypeface(tf);
        }

        // Each color attribute falls back to a default color resource when absent, and the chosen
        // resource id is then resolved to a color value through Resources.getColor.
        _defaultColor = resources.getColor(coverTextViewAttributes.getResourceId(R.styleable.CoverTextView_default_color, R.color.cover_text_view_normal_fg_color));
        _highlightColor = resources.getColor(coverTextViewAttributes.getResourceId(R.styleable.CoverTextView_highlight_color, android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(coverTextViewAttributes.getResourceId(R.styleable.CoverTextView_dark_color, R.color.cover_text_view_dark_color));

        // Applied here so the view shows the default color right after inflation.
        setDefaultColor();

        coverTextViewAttributes.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
