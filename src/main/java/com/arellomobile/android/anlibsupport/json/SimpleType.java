package com.arellomobile.android.anlibsupport.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The simple value types a JSON field can hold, each reading its value from a JSON array or
 * object. A null JSON value reads as null when nullable, else as the type's default.
 */
enum SimpleType {
	BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING, OBJECT;

	/** The type for a field (or element) class; OBJECT for any other class. */
	static SimpleType of(final Class<?> type) {
		if (type == boolean.class || type == Boolean.class) return BOOLEAN;
		if (type == int.class || type == Integer.class) return INT;
		if (type == long.class || type == Long.class) return LONG;
		if (type == float.class || type == Float.class) return FLOAT;
		if (type == double.class || type == Double.class) return DOUBLE;
		if (type == String.class) return STRING;
		return OBJECT;
	}

	Object getValue(final JSONArray array, final int index, final boolean nullable) {
		if (nullable && array.isNull(index)) {
			return null;
		}
		switch (this) {
			case BOOLEAN:
				return array.optBoolean(index);
			case INT:
				return array.optInt(index);
			case LONG:
				return array.optLong(index);
			case FLOAT:
				return (float) array.optDouble(index);
			case DOUBLE:
				return array.optDouble(index);
			case STRING:
				return array.optString(index);
			default:
				return array.opt(index);
		}
	}

	Object getValue(final JSONObject object, final String key, final boolean nullable) {
		if (nullable && object.isNull(key)) {
			return null;
		}
		switch (this) {
			case BOOLEAN:
				return object.optBoolean(key);
			case INT:
				return object.optInt(key);
			case LONG:
				return object.optLong(key);
			case FLOAT:
				return (float) object.optDouble(key);
			case DOUBLE:
				return object.optDouble(key);
			case STRING:
				return object.optString(key);
			default:
				return object.opt(key);
		}
	}
}
