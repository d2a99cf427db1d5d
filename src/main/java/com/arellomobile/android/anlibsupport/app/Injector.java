/*
 * Applies the inject annotations by reflection: the constructor sorts each annotated field into
 * per-annotation lists and records @Service classes with their bind way. Then the owner's
 * lifecycle callbacks call the matching applyOn... method, which writes values into those fields:
 * views and fragments found by id, intent extras and fragment arguments by key, saved state under
 * a per-field key, and loader ids taken once from the LoaderController. Services are bound at
 * create or start and unbound at the paired destroy or stop, by the same BindWay, so each bind
 * meets one unbind.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.arellomobile.android.anlibsupport.inject.BindWay;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.arellomobile.android.anlibsupport.inject.InjectFragment;
import com.arellomobile.android.anlibsupport.inject.InjectLoaderId;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the inject annotations of one AnLibActivity or AnLibFragment. The fields and @Service
 * annotations of its class and of its superclasses up to the library base class are read once
 * by reflection; the owner calls the applyOn... methods from its lifecycle.
 */
public class Injector {

	private final AnLibActivity mActivity;
	private final AnLibFragment mFragment;

	private final List<Field> mViews = new ArrayList<Field>();
	private final List<Field> mExtras = new ArrayList<Field>();
	private final List<Field> mArguments = new ArrayList<Field>();
	private final List<Field> mSavedStates = new ArrayList<Field>();
	private final List<Field> mLoaderIds = new ArrayList<Field>();
	private final List<Field> mFragments = new ArrayList<Field>();
	/** Service class to its bind way; the most derived class's annotation wins. */
	private final Map<Class<? extends AnLibService>, BindWay> mServices =
			new LinkedHashMap<Class<? extends AnLibService>, BindWay>();

	/**
	 * Loader ids are handed out only once per Injector; later calls return at once, so a fragment
	 * whose controller exists at create does not take a second set of ids in onActivityCreated.
	 */
	private boolean mLoaderIdsApplied;

	public static Injector init(AnLibActivity activity) {
		return new Injector(activity, null, AnLibActivity.class);
	}

	public static Injector init(AnLibFragment fragment) {
		return new Injector(null, fragment, AnLibFragment.class);
	}

	private Injector(AnLibActivity activity, AnLibFragment fragment, Class<?> base) {
		mActivity = activity;
		mFragment = fragment;
		Object target = activity != null ? activity : fragment;
		// The subclass is visited first, so a @Service on it wins over the same service class on a
		// superclass; the base class's own fields are never scanned.
		for (Class<?> c = target.getClass(); c != null && c != base && c != Object.class; c = c.getSuperclass()) {
			Service service = c.getAnnotation(Service.class);
			if (service != null && !mServices.containsKey(service.value())) {
				mServices.put(service.value(), service.bindWay());
			}
			for (Field field : c.getDeclaredFields()) {
				collect(field);
			}
		}
	}

	private void collect(Field field) {
		// A field with several inject annotations goes into every matching list and is written by
		// each of them.
		boolean used = false;
		if (field.isAnnotationPresent(InjectView.class)) {
			mViews.add(field);
			used = true;
		}
		if (field.isAnnotationPresent(InjectExtra.class)) {
			mExtras.add(field);
			used = true;
		}
		if (field.isAnnotationPresent(InjectArgument.class)) {
			mArguments.add(field);
			used = true;
		}
		if (field.isAnnotationPresent(InjectSavedState.class)) {
			mSavedStates.add(field);
			used = true;
		}
		if (field.isAnnotationPresent(InjectLoaderId.class)) {
			mLoaderIds.add(field);
			used = true;
		}
		if (field.isAnnotationPresent(InjectFragment.class)) {
			mFragments.add(field);
			used = true;
		}
		if (used) {
			// Only fields with at least one inject annotation are made accessible, so private
			// injected fields can be read and written.
			field.setAccessible(true);
		}
	}

	private Object target() {
		return mActivity != null ? mActivity : mFragment;
	}

	// activity lifecycle

	public void applyOnActivityCreate(Bundle savedInstanceState) {
		applyLoaderIds(mActivity.mLoaderController);
		// restoreState runs after the extras, so a field that is both an extra and saved state
		// ends up with the saved value after recreation.
		applyExtras(mActivity.getIntent().getExtras());
		restoreState(savedInstanceState);
		bindServices(BindWay.CREATE_DESTROY);
	}

	public void applyOnActivityContentChange() {
		// Meant to run after the content view is set; each call looks the views up again and
		// replaces the earlier references.
		for (Field field : mViews) {
			set(field, mActivity.findViewById(field.getAnnotation(InjectView.class).value()));
		}
		for (Field field : mFragments) {
			set(field, mActivity.getSupportFragmentManager()
					.findFragmentById(field.getAnnotation(InjectFragment.class).value()));
		}
	}

	public void applyOnActivityStart() {
		bindServices(BindWay.START_STOP);
	}

	public void applyOnActivitySaveInstanceState(Bundle outState) {
		saveState(outState);
	}

	public void applyOnActivityStop() {
		unbindServices(BindWay.START_STOP);
	}

	public void applyOnActivityDestroy() {
		unbindServices(BindWay.CREATE_DESTROY);
	}

	// fragment lifecycle

	public void applyOnFragmentCreate(Bundle savedInstanceState) {
		// A fragment sharing the activity's controller has it by now; one with its own controller
		// gets it in onActivityCreated, and its ids are applied there.
		applyLoaderIds(mFragment.mLoaderController);
		// The fragment reads its activity's intent extras, so getActivity must be non-null at this
		// point.
		applyExtras(mFragment.getActivity().getIntent().getExtras());
		applyArguments(mFragment.getArguments());
		restoreState(savedInstanceState);
		bindServices(BindWay.CREATE_DESTROY);
	}

	public void applyOnFragmentStart() {
		bindServices(BindWay.START_STOP);
	}

	public void applyOnFragmentViewCreated() {
		// With no view, every view field is set to null instead of failing.
		View root = mFragment.getView();
		for (Field field : mViews) {
			set(field, root != null ? root.findViewById(field.getAnnotation(InjectView.class).value()) : null);
		}
	}

	public void applyOnFragmentActivityCreated(Bundle savedInstanceState) {
		applyLoaderIds(mFragment.mLoaderController);
	}

	public void applyOnFragmentSaveInstanceState(Bundle outState) {
		saveState(outState);
	}

	public void applyOnFragmentStop() {
		unbindServices(BindWay.START_STOP);
	}

	public void applyOnFragmentDestroyView() {
		// Clearing the view fields lets the destroyed view hierarchy be released while the
		// fragment lives on.
		for (Field field : mViews) {
			set(field, null);
		}
	}

	public void applyOnFragmentDestroy() {
		unbindServices(BindWay.CREATE_DESTROY);
	}

	// the work

	private void applyLoaderIds(LoaderController controller) {
		if (mLoaderIdsApplied || controller == null) {
			return;
		}
		for (Field field : mLoaderIds) {
			set(field, controller.getFreeLoaderId());
		}
		mLoaderIdsApplied = true;
	}

	private void applyExtras(Bundle extras) {
		for (Field field : mExtras) {
			InjectExtra extra = field.getAnnotation(InjectExtra.class);
			applyValue(field, extras, extra.value(), extra.optional(), "extra");
		}
	}

	private void applyArguments(Bundle arguments) {
		for (Field field : mArguments) {
			InjectArgument argument = field.getAnnotation(InjectArgument.class);
			applyValue(field, arguments, argument.value(), argument.optional(), "argument");
		}
	}

	@SuppressWarnings("deprecation")
	private void applyValue(Field field, Bundle bundle, String key, boolean optional, String kind) {
		// A null bundle counts as a missing key: an optional field keeps its current value, a
		// required one throws.
		if (bundle != null && bundle.containsKey(key)) {
			// Parcelable values of the app's own classes need its class loader to unmarshal.
			bundle.setClassLoader(target().getClass().getClassLoader());
			set(field, bundle.get(key));
		} else if (!optional) {
			throw new IllegalStateException("Missing " + kind + " \"" + key + "\" for field "
					+ field.getName() + " of " + target().getClass().getName());
		}
	}

	private static String stateKey(Field field) {
		// For a field mPage declared in com.x.BaseFragment the key is "com.x.BaseFragment#mPage",
		// so same-named fields in a class and its superclass do not overwrite each other.
		return field.getDeclaringClass().getName() + "#" + field.getName();
	}

	@SuppressWarnings("deprecation")
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		savedInstanceState.setClassLoader(target().getClass().getClassLoader());
		for (Field field : mSavedStates) {
			String key = stateKey(field);
			// A key not in the Bundle leaves the field at its current value.
			if (savedInstanceState.containsKey(key)) {
				set(field, savedInstanceState.get(key));
			}
		}
	}

	private void saveState(Bundle outState) {
		for (Field field : mSavedStates) {
			String key = stateKey(field);
			Object value = get(field);
			if (value == null) {
				// A null value is still stored under its key, so restoreState finds the key and
				// writes null back.
				outState.putString(key, null);
			} else if (value instanceof Boolean) {
				outState.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				outState.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				outState.putLong(key, (Long) value);
			} else if (value instanceof String) {
				outState.putString(key, (String) value);
			} else if (value instanceof Parcelable) {
				outState.putParcelable(key, (Parcelable) value);
			} else if (value instanceof Serializable) {
				// e.g. ArrayList<Long>
				outState.putSerializable(key, (Serializable) value);
			} else {
				// An unsupported type fails at save time, not at restore.
				throw new IllegalArgumentException("Can not save field " + field.getName() + " of type "
						+ field.getType().getName());
			}
		}
	}

	private void bindServices(BindWay way) {
		for (Map.Entry<Class<? extends AnLibService>, BindWay> entry : mServices.entrySet()) {
			// Only services whose bind way matches the current lifecycle pair are bound, so the
			// same map drives both CREATE_DESTROY and START_STOP.
			if (entry.getValue() == way) {
				if (mActivity != null) {
					mActivity.bindService(entry.getKey());
				} else {
					mFragment.bindService(entry.getKey());
				}
			}
		}
	}

	private void unbindServices(BindWay way) {
		for (Map.Entry<Class<? extends AnLibService>, BindWay> entry : mServices.entrySet()) {
			if (entry.getValue() == way) {
				if (mActivity != null) {
					mActivity.unbindService(entry.getKey());
				} else {
					mFragment.unbindService(entry.getKey());
				}
			}
		}
	}

	private void set(Field field, Object value) {
		try {
			field.set(target(), value);
		} catch (IllegalAccessException e) {
			// The checked IllegalAccessException becomes unchecked so the lifecycle methods need
			// no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private Object get(Field field) {
		try {
			return field.get(target());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
