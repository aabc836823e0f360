/*
 * Static helpers that read typed values from an org.json JSONObject. Each returns a fallback
 * (false, "", 0 or a given defaultValue) when JSONObject.isNull reports the key as absent or JSON
 * null. A present value still goes through JSONObject's own getter, which throws JSONException
 * when the value cannot be coerced to the requested type.
 */
package com.jalrirel.xms.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static boolean getBoolean(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return false;
        } else {
            // JSONObject.getBoolean also accepts the strings "true" and "false",
            // case-insensitively. Other values, such as 1, throw JSONException.
            return object.getBoolean(key);
        }
    }

    public static boolean getBoolean(JSONObject object, String key, boolean defaultValue) throws JSONException {
        if (object.isNull(key)) {
            return defaultValue;
        } else {
            return object.getBoolean(key);
        }
    }

    public static String getString(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return "";
        } else {
            return object.getString(key);
        }
    }

    /**
     * Unlike the other helpers, a value that is present but rejected by StringUtils.isEmpty also
     * yields defaultValue. A non-string value such as 5 comes back as its text, "5".
     */
    public static String getString(JSONObject object, String key, String defaultValue) throws JSONException {
        if (object.isNull(key)) {
            return defaultValue;
        } else {
            String ret = object.getString(key);
            if(StringUtils.isEmpty(ret)){
                return defaultValue;
            }else{
                return object.getString(key);
            }

        }
    }

    /**
     * getInt coerces numbers and numeric strings: 3.7 gives 3, and "12" gives 12.
     */
    public static int getInt(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return 0;
        } else {
            return object.getInt(key);
        }
    }

    public static int getInt(JSONObject object, String key, int defaultValue) throws JSONException {
        if (object.isNull(key)) {
            return defaultValue;
        } else {
            return object.getInt(key);
        }
    }

    /**
     * getLong coerces like getInt. A missing key or JSON null gives 0L, so a caller that must tell
     * absence from zero needs the defaultValue overload.
     */
    public static long getLong(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return 0;
        } else {
            return object.getLong(key);
        }
    }
    public static long getLong(JSONObject object, String key, long defaultValue) throws JSONException {
        if (object.isNull(key)) {
            return defaultValue;
        } else {
            return object.getLong(key);
        }
    }
    /**
     * For a missing key or JSON null, the int literal 0 is widened to 0.0. Numeric strings such as
     * "2.5" are parsed to 2.5.
     */
    public static double getDouble(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return 0;
        } else {
            return object.getDouble(key);
        }
    }
    public static double getDouble(JSONObject object, String key, double defaultValue) throws JSONException {
        if (object.isNull(key)) {
            return defaultValue;
        } else {
            return object.getDouble(key);
        }
    }

}
