/*
 * Receives the page's JavaScript calls. Call takes a JSON string, reads its "func" field and
 * reflectively runs the public method of that name that takes a JSONObject, returning that
 * method's string or null. The handlers read their "args" field and do one of several things:
 * store player values, read or change the hardware-acceleration preference through MainActivity,
 * report system info, update the bottom bar's buttons on the UI thread, or forward analytics
 * events. init must set the static activity before any handler that uses it is called.
 */
package jp.co.norvitra.millionliveapk;

import android.os.Build;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

import jp.appAdForce.android.AnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterface {
	static MainActivity activity = null;
	
	/**
	 * Player values last sent by the page. -1 means not sent, and such values are left out of
	 * getRegistedPlayerParam's reply.
	 */
	int	stamina			= -1;
	int	maxStamina		= -1;
	int	bp				= -1;
	long	lastRegistTime = 0;

	public static void init( MainActivity act )
	{
		activity = act;
	}

	/**
	 * Any failure gives null: bad JSON, no "func" field, no matching method, or an exception
	 * inside the method. For example, {"func":"isEnable"} returns "true".
	 */
	@JavascriptInterface
	public String Call(String json) {
		// 返値。
		String result = null;

		// 通过reflection，调用func标签指定的Method。

		DebugLog.log( "Json(raw):" + json );
		
		JSONObject	jsonObj;
		String funcName;

		// 关于得到的Json的情况要特别小心。
		try {
			// 解析程序Json标签
			jsonObj = new JSONObject(json);

			// 通过func标签，做出基于方法名称的String型变数。
			funcName = jsonObj.getString("func");
		} catch (Exception e1) {
			return result;
		}

		// 从funcName得到Method。
		Method func = null;
		try {
			func = getClass().getMethod(funcName, JSONObject.class);
		} catch (NoSuchMethodException e) {
			return result;
		}

		// Method执行
		try {
			result = (String) func.invoke(this, jsonObj);
		} catch (Exception e) { }

		return result;
	}

	//------------------------------------------------

	// 得到已登记的player信息的javaCall
	public String getRegistedPlayerParam( final JSONObject jobj ) {
		JSONObject result = new JSONObject();
		try {
			if( stamina != -1 )
			{
				result.put( "stamina", stamina );
			}
			if( maxStamina != -1 )
			{
				result.put( "maxst", maxStamina );
			}
			if( bp != -1 )
			{
				result.put( "bp", bp );
			}
		} catch (JSONException e) {
		}
		return result.toString();
	}

	// 设定player信息的javaCall
	public String registPlayerParam( final JSONObject jobj ) {
		JSONObject	args = null;
		try {
			args = jobj.getJSONObject("args");
		} catch (JSONException e) {
			return null;
		}

		stamina		= JsonArgs.optInt( args, "stamina", -1 );
		maxStamina	= JsonArgs.optInt( args, "maxst", -1 );
		bp			= JsonArgs.optInt( args, "bp", -1 );

		lastRegistTime = System.currentTimeMillis();
		
		return null;
	}

	/**
	 * Returns "true" or "false" as text, and also "false" when no activity exists.
	 */
	public String isEnableHWAccelerator( final JSONObject jobj ) {
		return MainActivity.isHardwareAccelerated() + "";
	}

	/**
	 * A missing "isenable" stores false. Returns the value read back from preferences, which
	 * reaches the window only at the next activity creation.
	 */
	public String setHWAccelerator( final JSONObject jobj ) {
		JSONObject	args = null;
		try {
			args = jobj.getJSONObject("args");
		} catch (JSONException e) {
			return null;
		}

		boolean	isEnable = JsonArgs.optBoolean( args, "isenable", false);

		MainActivity.setHardwareAccelerator( isEnable );
		return MainActivity.isHardwareAccelerated() + "";
	}

	// 得到系统的参数的javaCall。
	public String getSystemInfo( final JSONObject jobj ) {
		// 返値
		String result = null;

		// The reply maps each requested name to a value. For example, args
		// ["osversion","model","foo"] gives {"osversion":"4.4","model":"X","foo":null}, because an
		// unknown name maps to JSON null.
		JSONArray args;
		try {
			args = jobj.getJSONArray("args");
		} catch (JSONException e) {
			return result;
		}

		int length = args.length();

		JSONObject nodeObj = new JSONObject();

		for (int i = 0; i < length; i++) {
			try {
				// Json标签名
				String name = args.getString(i);

				String value = null;

				if (name.equals("osversion")) {
					value = Build.VERSION.RELEASE;
				}

				else if (name.equals("model")) {
					value = Build.MODEL;
				}

				if (value == null) {
					nodeObj.put(name, JSONObject.NULL);
				} else {
					nodeObj.put(name, value);
				}

			} catch (JSONException e) {
				continue;
			}

		}

		result = nodeObj.toString();

		return result;
	}

	//------------------------------------------------

	// 初始化NaviButton的javacall
	public String initNavimenu( final JSONObject jobj ) {
		// Each args entry becomes one ButtonParams built from its index, url, img and se fields,
		// and an entry that isn't an object leaves a null slot. Nothing happens when args is empty
		// or the bottom bar hasn't been created.
		JSONArray jsonArray = null;
		try {
			jsonArray = jobj.getJSONArray( "args" );
		} catch (JSONException e1) {
			return null;
		}

		NaviBarView navimenu = activity.getBottomBar();
		
		DebugLog.log( "initNavimenu():" + navimenu );
		
		if( navimenu != null )
		{
			int size = jsonArray.length();
			if( size > 0 )
			{
				NaviBarView.ButtonParams params[] = new NaviBarView.ButtonParams[size];
				
				for( int i = 0 ; i < size ; ++i )
				{
					try {
						JSONObject jsonObj = jsonArray.getJSONObject( i );
						params[i] = new NaviBarView.ButtonParams( 
								JsonArgs.optInt( jsonObj, "index", -1 ),
								JsonArgs.optString( jsonObj, "url", null ),
								JsonArgs.optString( jsonObj, "img", null ),
								JsonArgs.optString( jsonObj, "se", null )
								);
					} catch (JSONException e) {
					}
				}
				setButtonParamsOnUiThread( navimenu, params );
			}
		}
		
		return null;
	}

	// The page calls in on the JavaBridge thread, and views may only change on the UI thread.
	private static void setButtonParamsOnUiThread( final NaviBarView navimenu, final NaviBarView.ButtonParams params[] )
	{
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				navimenu.setButtonParams( activity, params );
			}
		} );
	}

	// 隐藏NaviButton的javacall
	public String hideNavimenuButton( final JSONObject jobj ) {
		JSONArray jsonArray = null;
		try {
			jsonArray = jobj.getJSONArray( "args" );
		} catch (JSONException e1) {
			return null;
		}

		NaviBarView navimenu = activity.getBottomBar();
		
		if( navimenu != null )
		{
			int size = jsonArray.length();
			if( size > 0 )
			{
				NaviBarView.ButtonParams params[] = new NaviBarView.ButtonParams[size];
				
				for( int i = 0 ; i < size ; ++i )
				{
					try {
						JSONObject jsonObj = jsonArray.getJSONObject( i );
						// Only index is read. url, image and sound name stay null, unlike the
						// entries initNavimenu builds.
						params[i] = new NaviBarView.ButtonParams( -1, null, null, null );
						params[i].index = JsonArgs.optInt( jsonObj, "index", -1 );
						params[i].url = null;
						params[i].imageUrl = null;
					} catch (JSONException e) {
					}
				}
				setButtonParamsOnUiThread( navimenu, params );
			}
		}
		
		return null;
	}

	/**
	 * Always returns "true", letting the page check that the bridge answers.
	 */
	public String isEnable( final JSONObject jobj ) {

		return "true";
	}
	
	//---------
	// FOXEVENT的记录

	public String sendFOXEvent( final JSONObject jobj ) {
		JSONObject	args = null;
		try {
			args = jobj.getJSONObject("args");
		} catch (JSONException e) {
			return null;
		}

		// The eventName argument fills the first name parameter and itemName fills the screen
		// parameter. A missing price or quantity becomes 0.
		String	itemName	= JsonArgs.optString( args, "eventName", null );
		String	screenId	= JsonArgs.optString( args, "itemName", null );
		double	price		= JsonArgs.optDouble( args, "price", 0 );
		int	number			= JsonArgs.optInt( args, "quantity", 0 );

        AnalyticsManager.sendEvent( activity, itemName, null, null, null, screenId, price, number, null);
		
		return null;
	}

	//------------------------------------------------

}
