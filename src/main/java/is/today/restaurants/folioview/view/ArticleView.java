package is.today.restaurants.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame of one article: it holds the article's info view until the content view replaces it,
 * each filling the frame.
 */
public class ArticleView extends FrameLayout
{
	public ArticleView(Context context)
	{
		super(context);
	}
}
