/*
 * Wraps one private SharedPreferences file, named by APPrefUtils, with typed read and write
 * methods. init must be called with a Context before any read or write, since those use the stored
 * context, while getPreferences, getEditor and clear take their own Context instead. Each write
 * opens a fresh editor and commits it, so the value reaches disk before the call returns.
 */
package com.milerix.taxiparis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerix.util.APPrefUtils;

public class PrefsManager 
{

	private final String PREF_NAME = APPrefUtils.PREF_NAME;
	private Context context;
	private final int MODE = Context.MODE_PRIVATE;
	
	
	public PrefsManager()
	{
		
	}

	
	public boolean isInit()
	{
		// True once init has stored a non-null context.
		return (context != null);
	}
	
	public void init(Context context)
	{
		this.context = context;
	}
	
	//write value
	public void writeBoolean(String key, boolean value)
	{
		// commit blocks until the value is written to disk.
		getEditor(context).putBoolean(key, value).commit();
	}
	
	//read value
	public boolean readBoolean(String key, boolean defValue)
	{
		// Returns defValue when the key is absent; a key stored with another type makes
		// SharedPreferences throw ClassCastException.
		return getPreferences(context).getBoolean(key, defValue);
	}
	
	//write value
	public void writeInteger(String key, int value)
	{
		getEditor(context).putInt(key, value).commit();
	}
	
	//read value
	public int readInteger(String key, int defValue)
	{
		return getPreferences(context).getInt(key, defValue);
	}
	
	//write value
	public void writeString(String key, String value)
	{
		getEditor(context).putString(key, value).commit();
	}
	
	//read value
	public String readString(String key, String defValue)
	{
		return getPreferences(context).getString(key, defValue);
	}
	
	//write value
	public void writeFloat(String key, float value)
	{
		getEditor(context).putFloat(key, value).commit();
	}
	
	//read value
	public float readFloat(String key, float defValue)
	{
		return getPreferences(context).getFloat(key, defValue);
	}
	
	//write value
	public void writeLong(String key, long value)
	{
		getEditor(context).putLong(key, value).commit();
	}
	
	//read value
	public long readLong(String key, long defValue)
	{
		return getPreferences(context).getLong(key, defValue);
	}
		
	//get preference
	public SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE);
	}
	
	//get editor
	public SharedPreferences.Editor getEditor(Context context)
	{
		return getPreferences(context).edit();
	}
	
	// clear data
	public void clear(Context context)
	{
		// Removes every key in the file, not only those written through this class.
		getEditor(context).clear().commit();
	}

}
