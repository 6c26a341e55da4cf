/*
 * Wraps one activity's private SharedPreferences in static get, set and delete calls. onCreate
 * must run first with a non-null activity; until then every getter returns its default (null, 0 or
 * false) and every setter or delete does nothing. Writes go through apply(), which updates the
 * in-memory store at once and saves to disk in the background.
 */
package com.ralvidor.magic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefs {

    private static Activity mMainActivity = null;
    private static SharedPreferences mPrefs = null;

	/**
	 * Passing null clears mMainActivity but leaves any earlier mPrefs in place, so calls keep
	 * using the old store.
	 */
	public static void onCreate(Activity activity)
	{
		mMainActivity = activity;
		if( mMainActivity != null )
		{
			// getPreferences names the store after the activity's class, so a different activity
			// gets a different store.
			mPrefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		}
	}
	
	public static boolean HasKey( String mypref )
	{
		if( mPrefs != null )
		{
			return mPrefs.contains(mypref);
		}

		return false;
	}

	public static void DeleteKey( String mypref )
	{
		if( mPrefs != null )
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(mypref);
			editor.apply();
		}
	}
	
	public static String GetString( String mypref )
	{
		String stringout = null;
		
		if( mPrefs != null )
		{
			// A missing key gives null; a non-string value under the key makes SharedPreferences
			// throw ClassCastException.
			stringout = mPrefs.getString(mypref,null);
		}
		
		return stringout;			
	}
	
	public static void SetString( String mypref, String value )
	{
		if( mPrefs != null )
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString( mypref , value );
			editor.apply();
		}
	}
	
	public static int GetInt( String mypref )
	{
		int value = 0;
		
		if( mPrefs != null )
		{
			// A missing key and a stored 0 both return 0; HasKey tells them apart.
			value = mPrefs.getInt(mypref, 0);
		}
		
		return value;
	}	
	
	public static boolean GetBoolean( String mypref )
	{
		boolean value = false;
		
		if( mPrefs != null )
		{
			value = mPrefs.getBoolean(mypref, false);
		}
		
		return value;
	}	


	public static void SetInt( String mypref, int value )
	{
		if( mPrefs != null )
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt( mypref , value );
			editor.apply();
		}
	}	

	public static void SetBoolean( String mypref, boolean value )
	{
		if( mPrefs != null )
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean( mypref , value );
			editor.apply();
		}
	}

	/**
	 * Removes every key in this store, not only the ones this class wrote.
	 */
	public static void DeleteAll()
	{
		if( mPrefs != null )
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.clear();
			editor.apply();
		}
	}

}
