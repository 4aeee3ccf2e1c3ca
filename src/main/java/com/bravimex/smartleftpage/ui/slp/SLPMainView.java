/*
 * A RelativeLayout subclass that adds only the constructor used when inflating from XML with
 * attributes.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SLPMainView extends RelativeLayout {

	public SLPMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
