/*
 * Static helpers that read one typed value from a page-supplied JSON object, returning the
 * caller's default instead of throwing when the key is absent or can't be read as that type.
 */
package jp.co.norvitra.millionliveapk;

import org.json.JSONException;
import org.json.JSONObject;

class JsonArgs {
	
	public static double	optDouble( JSONObject args, String name, double def )
	{
        try {
			def = args.getDouble(name);
		} catch (JSONException e) {
		}
		return def;
	}

	public static int	optInt( JSONObject args, String name, int def )
	{
        try {
        	def = args.getInt(name);
		} catch (JSONException e) {
		}
		return def;
	}
	
	/**
	 * A missing key gives def, but the stored text "null" gives null, so {"url":"null"} yields
	 * null even when def is not null.
	 */
	public static String	optString( JSONObject args, String name, String def )
	{
		String result = null;
        try {
        	result = args.getString(name);
        	if( result != null )
        	{
        		if( "null".equals( result ) )
        		{
        			result = null;
        		}
        	}
		} catch (JSONException e) {
			result = def;
		}
		return result;
	}
	
	public static boolean	optBoolean( JSONObject args, String name, boolean def )
	{
        try {
        	def = args.getBoolean(name);
		} catch (JSONException e) {
		}
		return def;
	}
}
