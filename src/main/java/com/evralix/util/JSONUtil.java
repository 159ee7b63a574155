/*
 * Wraps org.json reads and writes so callers get a default or null instead of handling
 * JSONException. Getters return the given default, or 0, 0.0 or "", when the object is null, the
 * key is missing or holds JSON null, or the value cannot be converted. getJSON, getMaps and
 * getJSONArray return null in those cases, and the put helpers print and drop errors.
 */
package com.evralix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	public static double getDouble(JSONObject j, String key) {
		return getDouble(j, key, 0.0);
	}
	/**
	 * isNull is true both for a missing key and for an explicit JSON null, so both take the
	 * default.
	 */
	public static double getDouble(JSONObject j, String key, double d) {
		if (j != null && !j.isNull(key)) {
			try {
				return j.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
			}
		}
		return d;
	}
	
	public static int getInt(JSONObject j, String key) {
		return getInt(j, key, 0);
	}
	
	public static int getInt(JSONObject j, String key, int i) {
		if (j != null && !j.isNull(key)) {
			try {
				return j.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
			}
		}
		return i;
	}
	public static long getLong(JSONObject j, String key) {
		return getLong(j, key, 0);
	}
	
	/**
	 * The default is an int and widens to long on return.
	 */
	public static long getLong(JSONObject j, String key, int i) {
		if (j != null && !j.isNull(key)) {
			try {
				return j.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
			}
		}
		return i;
	}
	/**
	 * Only JSONException is caught here, unlike the numeric getters, which also swallow any other
	 * exception.
	 */
	public static boolean getBoolean(JSONObject j,String key,boolean b){
		if(j!=null && !j.isNull(key)){
			try {
				return j.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return b;
	}
	
	
	public static String getString(JSONObject j, String key) {
		return getString(j, key, "");
	}

	public static String getString(JSONObject j, String key, String def) {

		if (j != null && !j.isNull(key)) {
			try {
				return j.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return def;
	}

	/**
	 * Without an isNull check, a missing key or a non-object value is printed as an error before
	 * null is returned.
	 */
	public static JSONObject getJSON(JSONObject j, String key) {

		if (j != null) {
			try {
				return j.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each value is read with getString, so numbers and nested values come back in their string
	 * form. An empty object yields an empty map, and a missing key yields null.
	 */
	public static Map<String, String> getMaps(JSONObject j, String key) {
		try {
			JSONObject json = getJSON(j, key);
			if (json == null) {
				return null;
			}
			Iterator<String> ite = json.keys();
			Map<String, String> map = new HashMap<String, String>();
			if (ite != null) {
				while (ite.hasNext()) {
					String k = ite.next();
					map.put(k, json.getString(k));
				}
				return map;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static JSONObject getJSON(String j) {
		if (!StringUtil.isEmpty(j)) {
			try {
				return new JSONObject(j);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A single element that is not an object makes the whole call return null rather than a
	 * partial array.
	 */
	public static JSONObject[] getJSONArray(JSONObject j, String key) {
		if (j != null) {
			try {
				JSONArray jsonArray = j.getJSONArray(key);
				if (jsonArray != null) {
					JSONObject[] jobjs = new JSONObject[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						jobjs[i] = jsonArray.getJSONObject(i);
					}
					return jobjs;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Throws if j is null, since only JSONException is caught.
	 */
	public static void put(JSONObject j, String k, String v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static void put(JSONObject j, String k, int v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void put(JSONObject j, String k, JSONArray v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
