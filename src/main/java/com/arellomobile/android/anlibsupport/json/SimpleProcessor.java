/*
 * Copies one field between a target object and a JSON object by reflection, for fields holding
 * simple values read through getSimpleFieldType(). read() fills the field from mTargetJson at
 * mKey, and write() puts the field's value into mTargetJson under mKey. Collections are read into
 * an ArrayList and arrays are built with the field's component type. The arrayNullIfEmpty,
 * arrayEmptyIfNull and nullable flags in mInfo choose between null, empty and filled results.
 * Reflection and JSON errors are logged and not passed on to the caller.
 */
package com.arellomobile.android.anlibsupport.json;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SimpleProcessor extends JsonProcessor {
  private static final String TAG = "SimpleProcessor";

  @Override
  void read() {
    try {
      if (isCollection()) {
        // optJSONArray gives null both when the key is missing and when its value is not a JSON
        // array, so both cases take the else branch below.
        final JSONArray array = mTargetJson.optJSONArray(mKey);
        if (array != null) {
          // An empty JSON array becomes null instead of an empty list only when arrayNullIfEmpty
          // is set.
          if (array.length() == 0 && mInfo.arrayNullIfEmpty) {
            mField.set(mTarget, null);

            return;
          }

          final ArrayList<Object> values = new ArrayList<Object>(array.length());
          for (int i = 0; i < array.length(); ++i) {
            try {
              // An item that throws ClassCastException is logged and left out, so the list can be
              // shorter than the JSON array: 3 items with one bad item give a list of 2.
              values.add(getSimpleFieldType().getValue(array, i, !mField.getType().isPrimitive()));
            } catch (ClassCastException e) {
              SysLog.ef(TAG, "Could not read array item: index = " + i);
            }
          }
          mField.set(mTarget, values);
        } else {
          // A missing key gives an empty list when arrayEmptyIfNull is set; otherwise the field is
          // set to null and an error is logged.
          if (mInfo.arrayEmptyIfNull) {
            mField.set(mTarget, new ArrayList<Object>());
          } else {
            mField.set(mTarget, null);
            SysLog.ef(TAG, "Could not read field: " + getField());
          }
        }
      } else if (isArray()) {
        final JSONArray array = mTargetJson.optJSONArray(mKey);

        final Class<?> componentType = mField.getType().getComponentType();
        if (array != null) {
          if (array.length() == 0 && mInfo.arrayNullIfEmpty) {
            mField.set(mTarget, null);

            return;
          }

          // A null component type means the field is not an array type; the exception is caught at
          // the end of the method and logged. The check comes after the empty-array case, so an
          // empty JSON array with arrayNullIfEmpty still sets null.
          if (componentType == null) {
            throw new IllegalArgumentException("Invalid array: " + getField());
          }

          final Object values = Array.newInstance(componentType, array.length());

          for (int i = 0; i < array.length(); ++i) {
            try {
              // Unlike the list case, a skipped item here leaves its slot at the new array's
              // default value, so the length always matches the JSON array.
              Array.set(values, i, getSimpleFieldType().getValue(array, i, !componentType.isPrimitive()));
            } catch (ClassCastException e) {
              SysLog.ef(TAG, "Could not read array item: index = " + i);
            }
          }

          mField.set(mTarget, values);
        } else {
          if (mInfo.arrayEmptyIfNull) {
            mField.set(mTarget, Array.newInstance(componentType, 0));
          } else {
            mField.set(mTarget, null);
            SysLog.ef(TAG, "Could not read field: " + getField());
          }
        }
      } else {
        // The third argument is false for primitive fields such as int, which cannot hold null.
        mField.set(
                mTarget,
                getSimpleFieldType().getValue(mTargetJson, mKey, !mField.getType().isPrimitive())
        );
      }
    } catch (IllegalArgumentException e) {
      SysLog.ef(TAG, "Could not read field: " + getField(), e);
    } catch (IllegalAccessException e) {
      SysLog.ef(TAG, "Could not read field: " + getField(), e);
    }
  }

  @Override
  void write() {
    try {
      final Object value = mField.get(mTarget);
      final String key = mKey;

      if (value != null) {
        if (isCollection()) {
          try {
            final Collection<?> array = (Collection<?>) value;
            // An empty collection is written as JSON null only when both arrayNullIfEmpty and
            // nullable are set; otherwise it goes through Jsoner.writeSimpleCollection.
            if (array.size() == 0 && (mInfo.arrayNullIfEmpty && mInfo.nullable)) {
              mTargetJson.put(key, JSONObject.NULL);
              return;
            }

            mTargetJson.put(key, Jsoner.writeSimpleCollection(array));
          } catch (ClassCastException e) {
            SysLog.ef(TAG, "Could not read array list for field: " + getField(), e);
          }
        } else if (isArray()) {
          try {
            final Object array = value;
            final int len = Array.getLength(array);

            if (len == 0 && (mInfo.arrayNullIfEmpty && mInfo.nullable)) {
              mTargetJson.put(key, JSONObject.NULL);
              return;
            }

            final JSONArray result = new JSONArray();
            for (int i = 0; i < len; ++i) {
              // Array.get boxes primitive items, so an int[] {1, 2} is written as the JSON array
              // [1,2].
              result.put(Array.get(array, i));
            }

            mTargetJson.put(key, result);
          } catch (ClassCastException e) {
            SysLog.ef(TAG, "Could not read array list for field: " + getField(), e);
          }
        } else {
          mTargetJson.put(key, value);
        }
      } else {
        // A null field writes [] for collections and arrays when arrayEmptyIfNull is set;
        // otherwise it writes JSON null if nullable, and leaves the key out entirely if not.
        if ((isCollection() || isArray()) && mInfo.arrayEmptyIfNull) {
          mTargetJson.put(key, new JSONArray());
        } else {
          if (mInfo.nullable) {
            mTargetJson.put(key, JSONObject.NULL);
          }
        }
      }
    } catch (IllegalArgumentException e) {
      SysLog.ef(TAG, "Could not write field: " + getField(), e);
    } catch (IllegalAccessException e) {
      SysLog.ef(TAG, "Could not write field: " + getField(), e);
    } catch (JSONException e) {
      SysLog.ef(TAG, "Could not write field: " + getField(), e);
    }
  }
}
