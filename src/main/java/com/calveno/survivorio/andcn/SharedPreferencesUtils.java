/*
 * Stores and reads string and boolean values in one private preferences file named by FILE_NAME.
 * Every method reopens that same file, and every write uses commit, which saves synchronously
 * before it returns.
 */
package com.calveno.survivorio.andcn;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static final String FILE_NAME = "gp_date";
	public static void setParam(Context context, String key, String object) {
		object.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(key, object);

		// commit blocks until the value is written, so a getParam call made right after this one
		// sees the new string.
		editor.commit();

	}
	public static Object getParam(Context context, String key, Object defaultObject){
		defaultObject.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

		return sp.getString(key, (String) defaultObject);
	}
	public static void setBoolean(Context context, String key, boolean object) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, object);
		editor.commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultObject);
	}

	/**
	 * Removes every key in the file, including the booleans written by setBoolean.
	 */
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}


	/**
	 * 清除指定键保存的数据
	 */
	public static void clearAll(Context context, String name) {

		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// Only this one key is removed; all other entries in the file stay.
		editor.remove(name);
		editor.commit();
	}
}
