/*
 * A LinearLayout that, once inflated, fills its sign-in and learn-more TextViews with HTML from
 * string resources and turns each link into a clickable span without an underline. The view does
 * not open the links itself. Instead, each clicked link's URL goes to the listener set through
 * setOnLinkClickListener, and is dropped when none is set. setTextViewHTML parses the HTML, and
 * makeLinkClickable swaps each URLSpan for such a span.
 */
package is.today.restaurants.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.today.restaurants.R;

public class LibraryInfoView extends LinearLayout {

    /**
     * Both may stay null when the inflated layout lacks the matching child id.
     */
    private TextView _learnMoreTextView;
    private TextView _signInTextView;
    private OnLinkClickListener _onLinkClickListener;

    /**
     * Receives the href of a clicked link as written in the HTML resource.
     */
    public static interface OnLinkClickListener {
        public void onClick(String url);
    }

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Listener that will be called when the user clicks supported links in this layout.
     * 
     * @param listener
     *            An {@link OnLinkClickListener} instance
     */
    public void setOnLinkClickListener(OnLinkClickListener listener) {
        _onLinkClickListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        // Each child is optional, and a missing one is skipped without error.
        _signInTextView = (TextView)findViewById(R.id.library_view_info_sign_in);
        if (_signInTextView != null) {
            // LinkMovementMethod is needed for the spans to receive click events at all.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInTextHtmlString = getResources().getString(R.string.library_view_info_sign_in_html);
            setTextViewHTML(_signInTextView, signInTextHtmlString);
        }

        _learnMoreTextView = (TextView)findViewById(R.id.library_view_info_learn_more);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreTextHtmlString = getResources().getString(R.string.library_view_info_learn_more_html);
            setTextViewHTML(_learnMoreTextView, learnMoreTextHtmlString);
        }
    }

    @SuppressWarnings("deprecation")
    protected void setTextViewHTML(TextView text, String html) {
        // Custom code for stripping out underlines and reporting back clicks.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Only URLSpans, meaning anchor tags parsed by Html.fromHtml, are replaced; other markup
        // keeps its styling.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    /**
     * The new span takes the exact start, end and flags of the old one, so the same text range
     * stays linked. Removing the URLSpan stops its default handling from also firing.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // The listener is read at click time, so one set after inflation still takes
                // effect.
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the inherited link color but drops the underline.
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

}
