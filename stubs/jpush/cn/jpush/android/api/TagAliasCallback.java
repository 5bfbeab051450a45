/*
 * Stand-in for the push SDK's TagAliasCallback (the real SDK is not served by any registry).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int result, String alias, Set<String> tags);
}
