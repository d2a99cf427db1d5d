package org.raltazo.tasks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The colour picker of the edit screens: a grid of colour swatches.
 */
public class AdvancedListView extends GridView {

	public AdvancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
