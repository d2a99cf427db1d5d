package com.arellomobile.android.anlibsupport.json;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Maps one field of a target object to and from one key of a JSON object; subclasses do the
 * reading and writing.
 */
abstract class JsonProcessor {
	Field mField;
	Object mTarget;
	JSONObject mTargetJson;
	String mKey;
	JsonFieldInfo mInfo;

	/** Sets the field from the JSON key. */
	abstract void read();

	/** Puts the field's value under the JSON key. */
	abstract void write();

	boolean isCollection() {
		return Collection.class.isAssignableFrom(mField.getType());
	}

	boolean isArray() {
		return mField.getType().isArray();
	}

	Field getField() {
		return mField;
	}

	/**
	 * The simple type of the field's value, or of its elements when it is an array or a
	 * collection (a collection's element type comes from its type argument).
	 */
	SimpleType getSimpleFieldType() {
		if (isArray()) {
			return SimpleType.of(mField.getType().getComponentType());
		}
		if (isCollection()) {
			final Type type = mField.getGenericType();
			if (type instanceof ParameterizedType) {
				final Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (element instanceof Class) {
					return SimpleType.of((Class<?>) element);
				}
			}
			return SimpleType.OBJECT;
		}
		return SimpleType.of(mField.getType());
	}
}
