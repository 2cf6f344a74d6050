package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client (an outside service that can't be had here).
 * It keeps the alias that the app sets in the "jpush" preferences, and pushes nothing. The service's custom
 * message would come as a broadcast of ACTION_MESSAGE_RECEIVED with its text in EXTRA_MESSAGE.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).commit();
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}
}
