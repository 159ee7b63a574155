/*
 * Static helpers that read from and write to org.json objects without letting JSONException reach
 * the caller. Readers return a caller-supplied default (or 0, "" or null) when the object is null,
 * the key is absent or JSON null, or conversion fails. getMaps builds on getJSON, turning a nested
 * object into a String map. The put overloads log JSONException and carry on. The writers require
 * a non-null object: a null one is dereferenced without a check.
 */
package com.evralix.videoshare.wxapi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static double getDouble(JSONObject json, String key) {
		return getDouble(json, key, 0d);
	}

	public static double getDouble(JSONObject json, String key, double def) {
		try {
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// yields def without a lookup.
			if (json == null || json.isNull(key)) {
				return def;
			} else {
				// A value that cannot be read as a number throws JSONException, which falls
				// through to the final return of def.
				return json.getDouble(key);
			}
		} catch (JSONException e) {
			// The stack trace is printed and control falls through to return def; other exceptions
			// are ignored silently.
			e.printStackTrace();
		} catch (Exception e) {
		}
		return def;
	}

	public static int getInt(JSONObject json, String key) {
		return getInt(json, key, 0);
	}

	public static int getInt(JSONObject json, String key, int def) {
		try {
			if (json == null || json.isNull(key)) {
				return def;
			} else {
				return json.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		return def;
	}

	public static long getLong(JSONObject json, String key, int def) {
		try {
			if (json == null || json.isNull(key)) {
				return def;
			} else {
				return json.getLong(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		return def;
	}

	public static long getLong(JSONObject json, String key) {
		return getLong(json, key, 0);
	}

	public static String getString(JSONObject json, String key) {
		return getString(json, key, "");
	}

	public static String getString(JSONObject json, String key, String def) {
		try {
			if (json == null || json.isNull(key)) {
				return def;
			} else {
				// Unlike the numeric readers, this catches only JSONException.
				return json.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return def;
	}

	public static JSONObject getJSON(JSONObject json, String key) {
		try {
			// There is no isNull check here, so a missing key throws, is logged, and null is
			// returned.
			if (json != null) {
				return json.getJSONObject(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getMaps(JSONObject json, String key) {
		try {
			JSONObject object = getJSON(json, key);

			if (object == null) {
				return null;
			}

			// The key parameter is reused as the loop variable below. Each entry's value is read
			// through getString.
			Iterator<String> it = object.keys();
			Map<String, String> params = new HashMap<String, String>();
			if (it != null) {
				while (it.hasNext()) {
					key = it.next();
					params.put(key, object.getString(key));
				}
			} else {
				return null;
			}

			return params;
		} catch (Exception e) {

		}

		return null;
	}

	public static JSONObject getJSON(String json) {
		// Null or whitespace-only input, e.g. "  ", returns null without attempting to parse.
		if (json != null && json.trim().length() > 0) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static JSONObject[] getJSONArray(JSONObject json, String key) {
		try {
			if (json != null) {
				// If any element is not an object, getJSONObject throws and the whole result
				// becomes null rather than a partial array.
				JSONArray jsonArray = json.getJSONArray(key);
				if (jsonArray != null) {
					JSONObject[] array = new JSONObject[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						array[i] = jsonArray.getJSONObject(i);
					}
					return array;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void put(JSONObject json, String key, String val) {
		try {
			json.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void put(JSONObject json, String key, int val) {
		try {
			json.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void put(JSONObject json, String key, JSONArray val) {
		try {
			json.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean getBoolean(JSONObject json, String key, boolean def) {
		try {
			// A missing or null key, or an unreadable value, yields def.
			if (json != null && !json.isNull(key)) {
				return json.getBoolean(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return def;
	}
}
