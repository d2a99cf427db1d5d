package com.arellomobile.android.anlibsupport.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.inject.InjectView;

import java.lang.reflect.Field;

/**
 * Adapter whose rows are inflated from one layout. Each new row gets a holder of class H (public
 * no-arg constructor) with its @InjectView fields filled from the row, stored as the row's tag
 * and set up once by initHolder; bindHolder runs on every bind.
 */
public abstract class InflateBaseAdapter<H> extends BaseAdapter {

	private final Context mContext;
	private final int mLayoutRes;
	private final Class<H> mHolderClass;

	public InflateBaseAdapter(Context context, int layoutRes, Class<H> holderClass) {
		mContext = context;
		mLayoutRes = layoutRes;
		mHolderClass = holderClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		H holder;
		if (row == null) {
			row = InflateUtils.inflate(mContext, mLayoutRes, parent, false);
			holder = createHolder(row);
			row.setTag(holder);
			initHolder(position, holder);
		} else {
			holder = (H) row.getTag();
		}
		bindHolder(position, holder);
		return row;
	}

	private H createHolder(View row) {
		try {
			H holder = mHolderClass.getConstructor().newInstance();
			for (Class<?> c = mHolderClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					InjectView view = field.getAnnotation(InjectView.class);
					if (view != null) {
						field.setAccessible(true);
						field.set(holder, row.findViewById(view.value()));
					}
				}
			}
			return holder;
		} catch (Exception e) {
			throw new IllegalStateException("Could not create holder " + mHolderClass.getName(), e);
		}
	}

	/**
	 * Called once for each newly inflated row.
	 */
	protected void initHolder(int position, H holder) {
	}

	/**
	 * Called every time a row shows the item at position.
	 */
	protected abstract void bindHolder(int position, H holder);
}
