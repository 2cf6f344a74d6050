package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the push service's callback type, which setAlias takes (the app passes null).
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
