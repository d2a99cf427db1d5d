/*
 * Tints the pager title strip's background with colours from the adapter, blending the current
 * page's colour with a neighbour's as the pager scrolls. updateText caches the previous, current
 * and next page colours whenever the page or adapter changes. updateTextPositions mixes them on
 * each scroll step and paints the result. updateAdapter rejects any adapter that cannot supply
 * colours.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import org.raltazo.tasks.adapter.ColoredAdapter;

public class ColorPagerTitleStrip extends PagerTitleStrip {

	private int mAlpha = 0;
	/**
	 * Colours of the pages before, at and after the current item, cached by updateText for every
	 * scroll step; 0 where that neighbour does not exist.
	 */
	private int mPrevColor, mCurrColor, mNextColor;

	public ColorPagerTitleStrip(Context context) {
		super(context);
		this.setTextColor(Color.BLACK);
	}
	
	public ColorPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTextColor(Color.BLACK);
	}

	@Override
	void updateText(int currentItem, PagerAdapter adapter) {
		int itemCount;
		
		ColoredAdapter coloredAdapter = (ColoredAdapter)adapter;
		
		if (adapter != null) {
			itemCount = adapter.getCount();
		} else {
			itemCount = 0;
		}
		// Alpha 0 keeps the background transparent while there are no pages; 255 makes it opaque.
		// Every adapter change and page-count change comes through here.
		mAlpha = itemCount == 0 ? 0 : 255;
		
		if (currentItem < 1 || adapter == null)
			mPrevColor = 0;
		else
			mPrevColor = coloredAdapter.getColor(currentItem - 1);

		mCurrColor = coloredAdapter != null && currentItem < itemCount ? coloredAdapter
				.getColor(currentItem) : 0;

		mNextColor = currentItem + 1 < itemCount && coloredAdapter != null ? coloredAdapter
				.getColor(currentItem + 1) : 0;

		super.updateText(currentItem, adapter);
	}

	@Override
	void updateTextPositions(int position, float positionOffset,
			boolean force) {
		super.updateTextPositions(position, positionOffset, force);

		// of weights the current colour: it is 1 at offsets 0 and 1 and falls to 0.5 at offset
		// 0.5. At offset 0.25, of is 0.75 and nof is 0.25, so a current red of 200 and a neighbour
		// red of 0 give 150.
		float of = 0.5f + Math.abs(positionOffset - 0.5f);
		float nof = 1 - of;

		int r1 = Color.red(mCurrColor);
		int g1 = Color.green(mCurrColor);
		int b1 = Color.blue(mCurrColor);
		
		int r2, g2, b2;

		// Up to halfway the blend partner is the next page; past halfway it is the previous one.
		if (positionOffset <= 0.5) {
			r2 = Color.red(mNextColor);
			g2 = Color.green(mNextColor);
			b2 = Color.blue(mNextColor);
		} else {
			r2 = Color.red(mPrevColor);
			g2 = Color.green(mPrevColor);
			b2 = Color.blue(mPrevColor);
		}
		
		int r = (int)(r1 * of + r2 * nof);
		int g = (int)(g1 * of + g2 * nof);
		int b = (int)(b1 * of + b2 * nof);

		this.setBackgroundColor(Color.argb(mAlpha, r, g, b));
		this.invalidate();
	}
	
	/**
	 * Throwing here keeps non-colour adapters from being attached through this path, so the cast
	 * in updateText does not fail for them.
	 */
	@Override
	void updateAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
		if (newAdapter != null && !(newAdapter instanceof ColoredAdapter)) {
			throw new IllegalStateException("Adapter must implement ColoredAdapter");
		}
		
		super.updateAdapter(oldAdapter, newAdapter);
	}
}
