package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's progress bar: the platform one, in the horizontal style unless the layout gives
 * another, so that the determinate progress the download and browser views set is drawn.
 */
public class ProgressBar extends android.widget.ProgressBar
{
	public ProgressBar(Context context)
	{
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
