/*
 * Stand-in for the push SDK's TagAliasCallback (the real SDK works through the push service's own
 * servers and Android-only native code, which cannot run here).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int result, String alias, Set<String> tags);
}
