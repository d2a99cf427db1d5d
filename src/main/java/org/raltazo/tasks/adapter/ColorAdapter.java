/*
 * Supplies color swatches taken from a color array resource and tracks one checked index. The
 * constructor resolves each entry to a color value and checks the swatch equal to the start color.
 * When the start color is transparent or not in the array, it checks a random swatch instead.
 * Tapping a swatch moves the check to that holder's position, tells the listener the new color and
 * rebinds the views.
 */
package org.raltazo.tasks.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;

import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.ui.adapters.InflateBaseAdapter;

import java.util.Random;

import org.raltazo.tasks.R;

public class ColorAdapter extends InflateBaseAdapter<ColorAdapter.Holder> implements View.OnClickListener {

	// ///////////////////////////////////////////////////////////////////////
	// Variables
	// ///////////////////////////////////////////////////////////////////////
	private int mCurrentCheck;
	private ColorChangeListener mColorChangeListener;

	/**
	 * Resolved colors in the order of the array resource; indexes here are adapter positions.
	 */
	private int[] mColors;

	// ///////////////////////////////////////////////////////////////////////

	public ColorAdapter(Context context, int startColor, ColorChangeListener colorChangeListener) {
		super(context, R.layout.item_color, Holder.class);
		TypedArray colorsIds = context.getResources().obtainTypedArray(R.array.sticky_colors);
		mColors = new int[colorsIds.length()];
		for (int i = 0; i < colorsIds.length(); i++) {
			// Each entry is a color resource reference and is resolved once here.
			mColors[i] = context.getResources().getColor(colorsIds.getResourceId(i, 0));
		}
		// TypedArray must be recycled after use so the shared instance can be reused.
		colorsIds.recycle();
		mColorChangeListener = colorChangeListener;

		boolean found = false;
		// TRANSPARENT counts as no start color, so a transparent swatch is never preselected
		// through this path.
		if (startColor != Color.TRANSPARENT) {
			for (int i = 0; i < mColors.length; i++) {
				if (mColors[i] == startColor) {
					mCurrentCheck = i;
					found = true;
					break;
				}
			}
		}

		// no known start color: pick a random one
		if (!found) {
			// nextInt requires a positive bound, so the resource must list at least one color.
			mCurrentCheck = new Random().nextInt(mColors.length);
		}
	}

	public int getSelectedColor() {
		return mColors[mCurrentCheck];
	}

	public int getSelectedPosition() {
		return mCurrentCheck;
	}

	@Override
	public void onClick(View v) {
		Holder holder = InflateUtils.getHolder(v);

		// bindHolder wrote postition, so it is the position the tapped view currently shows.
		mCurrentCheck = holder.postition;
		if (mColorChangeListener != null) {
			mColorChangeListener.onColorChange(getSelectedColor());
		}
		// Rebinding redraws every contour, clearing the old check and setting the new one.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mColors.length;
	}

	@Override
	public Integer getItem(int position) {
		return mColors[position];
	}

	@Override
	public long getItemId(int position) {
		// The color value doubles as the item id, so two equal colors share an id.
		return mColors[position];
	}

	@Override
	protected void initHolder(int position, Holder holder) {
		// The listener is set once per created holder; the position is refreshed in bindHolder
		// instead.
		holder.root.setOnClickListener(this);
	}

	@Override
	protected void bindHolder(int position, Holder holder) {
		holder.contour.setChecked(position == mCurrentCheck);
		holder.background.setBackgroundColor(getItem(position));
		holder.postition = position;
	}

	public static class Holder {
		public int postition;
		@InjectView(R.id.view_color)
		public View root;
		@InjectView(R.id.view_contour)
		public CheckedTextView contour;
		@InjectView(R.id.view_background)
		public View background;
	}

	public interface ColorChangeListener {
		void onColorChange(int newColor);
	}
}
